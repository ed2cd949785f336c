package com.mivorio.ringtonegamehago;

/** Called on the main thread when a MetadataFetchTask finishes (not when cancelled). */
public interface MetadataFetchListener {
    /** trackMetadata is TrackMetadata.empty() when the page could not be had or read. */
    void fetchFinished(TrackMetadata trackMetadata);
}
