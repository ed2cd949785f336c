package com.mivorio.ringtonegamehago;

/**
 * The figures of a stream server's 7.html statistics page. empty() is one shared instance that
 * stands for "no page"; callers compare with it by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null; "" when the server gave no title. */
    public String songTitle() {
        return songTitle;
    }
}
