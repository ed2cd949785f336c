package com.mivorio.ringtonegamehago;

/**
 * The cache state of one remote track. fileName is the cached file's name only; its folder is
 * AudioCacheMap.getDirectory().
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    /** The stored playback position in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.position = position;
        return item;
    }
}
