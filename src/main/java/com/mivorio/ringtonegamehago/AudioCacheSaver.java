/*
 * Each request looks up the registered map, serializes it and hands it to writeMap, then
 * broadcasts the outcome locally. onStartCommand counts requests and keeps the service in the
 * foreground; onHandleIntent handles them one at a time on the worker and drops the foreground
 * notification once the count reaches zero. The destroyed flag, set in onDestroy, lets writeMap
 * stop between chunks. AudioCacheUpdater also uses writeMap and buildNotification.
 */
package com.mivorio.ringtonegamehago;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) into the app's private
 * file of that name, then broadcasts SAVED, or ERROR, or CANCELLED when the service is destroyed
 * while writing. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so each service shows its own notification.
     */
    private static final int NOTIFICATION_ID = 0x7ca5e001;
    private static final int CHUNK_SIZE = 8 * 1024;

    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Atomic because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The count rises before super queues the intent, so the worker never sees zero while this
        // request waits. Example: two starts give 2; after the first is handled it is 1 and the
        // notification stays; after the second it is 0 and it goes.
        pendingRequests.incrementAndGet();
        startForeground(NOTIFICATION_ID, buildNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no map registered under the name (or no name), the result is ERROR and no file
            // is written.
            if (map == null)
                result = "com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.ERROR";
            else if (writeMap(this, filename, map, destroyed))
                result = "com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.SAVED";
            else
                result = "com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.CANCELLED";
        } catch (IOException e) {
            result = "com.mivorio.ringtonegamehago.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // This is in finally, so the count also drops when handling throws.
            if (pendingRequests.decrementAndGet() <= 0)
                stopForeground(true);
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // writeMap on the worker checks this flag between chunks and stops.
        destroyed.set(true);
        super.onDestroy();
    }

    /**
     * Writes map into the private file filename through a temporary file, so an interrupted write
     * leaves the previous file as it was. Returns false, writing nothing, once cancelled is set.
     */
    static boolean writeMap(Context context, String filename, AudioCacheMap map, AtomicBoolean cancelled) throws IOException {
        // The map is serialized into memory first, from a snapshot taken under its lock, so the
        // lock is not held during the slow file write.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        map.writeTo(new DataOutputStream(buffer));
        byte[] data = buffer.toByteArray();

        final String tempName = filename + ".tmp";
        boolean written = false;
        FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            // Writing in 8 KB chunks lets cancellation be checked between them; 20000 bytes take
            // writes of 8192, 8192 and 3616.
            for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
                if (cancelled.get())
                    return false;
                out.write(data, offset, Math.min(CHUNK_SIZE, data.length - offset));
            }
            // Forces the bytes to storage before the rename, so the file that replaces the old one
            // is complete.
            out.getFD().sync();
            // A cancel that arrives during the sync still counts, and the finally then deletes the
            // temporary file.
            written = !cancelled.get();
        } finally {
            out.close();
            if (!written)
                context.deleteFile(tempName);
        }
        if (!written)
            return false;
        File file = context.getFileStreamPath(filename);
        // On failure the temporary file is removed and the previous file is kept.
        if (!context.getFileStreamPath(tempName).renameTo(file)) {
            context.deleteFile(tempName);
            throw new IOException("Unable to replace " + file);
        }
        return true;
    }

    /** The notification of the cache's helper services, on the "audio_cache" channel. */
    static Notification buildNotification(Service service, int titleId) {
        // Channels exist only from API 26; the channel is created on first use and reused
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // On older platforms the builder ignores the channel id.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
