package com.mivorio.ringtonegamehago;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when
 * the service is destroyed while reading; each with FILENAME and MERGE_AND_DELETE. The merge itself
 * is done by AudioCacheService on LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final int CHUNK_SIZE = 8 * 1024;

    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.ringtonegamehago.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = readMap(this, filename, destroyed);
            if (map == null) {
                result = "com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "com.mivorio.ringtonegamehago.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.ringtonegamehago.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
        super.onDestroy();
    }

    /**
     * Reads the private file filename into a new map. Throws FileNotFoundException when there is
     * no such file (or no name), IOException when it cannot be read or parsed, and returns null
     * once cancelled is set.
     */
    static AudioCacheMap readMap(Context context, String filename, AtomicBoolean cancelled) throws IOException {
        if (filename == null || filename.length() == 0)
            throw new FileNotFoundException("No cache file name");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (cancelled.get())
                    return null;
                content.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        if (cancelled.get())
            return null;
        AudioCacheMap map = new AudioCacheMap(null);
        map.readFrom(new DataInputStream(new ByteArrayInputStream(content.toByteArray())));
        return map;
    }
}
