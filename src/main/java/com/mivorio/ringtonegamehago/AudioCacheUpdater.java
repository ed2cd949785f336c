/*
 * SET_DOWNLOADED requests run one at a time on the worker. Each finds the map, marks the key,
 * writes the whole map through AudioCacheSaver.writeMap and broadcasts the outcome with
 * FileDownloader.resultIntent. Requests are counted and the foreground notification kept as in
 * AudioCacheSaver, and every request, whatever its action, lowers the count when done.
 */
package com.mivorio.ringtonegamehago;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SET_DOWNLOADED (AUDIO_CACHE_FILENAME, KEY, PATH): marks KEY cached and DOWNLOADED at PATH in that
 * cache, the map registered under the name or else the one in the private file (a new one if
 * there is none), and writes it to that file. Broadcasts SAVED, ERROR, or CANCELLED when the service
 * is destroyed while writing, each carrying all the request's extras back. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so the two notifications do not replace each other.
     */
    private static final int NOTIFICATION_ID = 0x7ca5e002;

    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private final AtomicInteger pendingRequests = new AtomicInteger();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pendingRequests.incrementAndGet();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Other actions are dropped without a broadcast, but the finally still lowers the
            // count.
            if ("com.mivorio.ringtonegamehago.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
                setDownloaded(intent);
        } finally {
            if (pendingRequests.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    private void setDownloaded(Intent request) {
        final String filename = request.getStringExtra("com.mivorio.ringtonegamehago.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.mivorio.ringtonegamehago.extra.KEY");
        final String path = request.getStringExtra("com.mivorio.ringtonegamehago.extra.PATH");
        String result;
        // A request without a file name or key gets ERROR and no map is touched. A null path is
        // allowed; setPath stores it as "".
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            result = "com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.ERROR";
        } else {
            try {
                // The registered map comes first, so the change reaches the map in memory as well
                // as the file. The file is read only when no map is registered.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // readMap returns null once this service is destroyed, which leads to
                        // CANCELLED below.
                        map = AudioCacheLoader.readMap(this, filename, destroyed);
                    } catch (FileNotFoundException e) {
                        // With no file yet, the update starts from an empty map, so the first
                        // download is still saved.
                        map = new AudioCacheMap(null);
                    }
                }
                if (map == null) {
                    result = "com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    // The path and cached flag are set before the status, so a statusListener told
                    // of DOWNLOADED already sees them.
                    map.setPath(key, path);
                    map.setCacheFlag(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // The whole map is written back, including the entries read from the file.
                    if (AudioCacheSaver.writeMap(this, filename, map, destroyed))
                        result = "com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.SAVED";
                    else
                        result = "com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.CANCELLED";
                }
            } catch (IOException e) {
                result = "com.mivorio.ringtonegamehago.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        // Passing the request makes the broadcast carry back all of its extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.resultIntent(request, result));
    }

    @Override
    public void onDestroy() {
        // This flag also stops a readMap in progress.
        destroyed.set(true);
        super.onDestroy();
    }
}
