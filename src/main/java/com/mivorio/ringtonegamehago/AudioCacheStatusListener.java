package com.mivorio.ringtonegamehago;

/**
 * Told by AudioCacheMap each time the status of an entry changes. It may be called from a worker
 * thread.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
