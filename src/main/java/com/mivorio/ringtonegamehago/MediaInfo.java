package com.mivorio.ringtonegamehago;

/** The tags MediaMetadataRetriever read from a track. Any of them may be null when missing. */
public class MediaInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public MediaInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
