package com.mivorio.ringtonegamehago;

/** Called on the main thread when an ArtFetchTask or CoverFetchTask finishes (not when cancelled). */
public interface MediaInfoListener {
    /** result is null when nothing could be read. */
    void gotInfo(MediaInfo result);
}
