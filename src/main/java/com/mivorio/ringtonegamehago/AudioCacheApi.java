package com.mivorio.ringtonegamehago;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the classes that bind it: the state of cached copies of
 * remote tracks, keyed by the track's uri, and the download and delete requests.
 */
public interface AudioCacheApi {
    boolean hasCachedFile(String fromUri);

    /** The full path of the cached copy, or "" when the uri has none. */
    String getCachePath(String fromUri);

    /** Stores the playback position (milliseconds) kept for the uri. */
    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String filename);

    boolean isDownloaded(String filename);

    void setCacheFlag(String filename, boolean is_in_cache);
}
