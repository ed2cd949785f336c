/*
 * Handles each intent on the IntentService worker thread, one after another. fileNameOf picks a
 * file name, openTrack opens the source stream, and a ContentValues row is built with the title,
 * MIME type and the one flag that matches the requested type. From Android 10 on, the row is
 * inserted first and the bytes are copied through it; before that, the file is written into the
 * public folder and then registered by path. The resulting content uri becomes the default sound,
 * and any IOException or RuntimeException along the way ends in the ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.mivorio.ringtonegamehago;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into shared storage's Ringtones, Notifications or Alarms folder, registers it in
 * the MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET (with
 * RINGTONE_TYPE and RINGTONE_URI) or ERROR (with ERROR_MESSAGE), locally, category DEFAULT.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.ringtonegamehago.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.ringtonegamehago.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.ringtonegamehago.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.mivorio.ringtonegamehago.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.ringtonegamehago.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.mivorio.ringtonegamehago.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.ringtonegamehago.SetRingtoneService.ERROR";

    /**
     * Applied separately to connecting and to each read of a remote track, so a stalled server
     * fails after 15 seconds rather than holding the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        // Names the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type in the intent, the track is handled as a phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Worked out once, before the copy, so the file name, the MIME choice and the fallback
        // title all use the same value.
        String name = fileNameOf(item);
        Uri insertedUri;
        try {
            InputStream in = openTrack(item, folder);
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
                // Only a name ending in ".ogg" gets audio/ogg; every other name, including the
                // ".mp3" fallback from fileNameOf, is declared audio/mpeg.
                values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
                // At most one of the three flags is true; a type other than the three gives none,
                // while directoryFor still files it under Ringtones.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 the MediaStore refuses a given path (_data) and makes the
                    // file itself in the folder named: the row comes first, the copy goes through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                    insertedUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (insertedUri != null) {
                        // copy closes this output stream, which completes the file behind the new
                        // row; a null insert skips the copy and fails at the check below.
                        copy(in, getContentResolver().openOutputStream(insertedUri));
                    }
                } else {
                    // Before Android 10 the file must exist at its final path before the row
                    // naming that path is inserted.
                    File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                    // The result is not checked: false also comes back when the folder already
                    // exists, and a real failure shows up as an IOException from the
                    // FileOutputStream.
                    directory.mkdirs();
                    File file = new File(directory, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    insertedUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // Closes the source on both paths, including when the copy or the insert throws.
                in.close();
            }
            // Covers a refused insert on either branch, turning it into the same error broadcast
            // as a failed download.
            if (insertedUri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // Changing the system default needs the WRITE_SETTINGS permission; without it this
            // throws a SecurityException, which is caught below as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, insertedUri);
        } catch (IOException | RuntimeException e) {
            // Returning here means a failed job never also sends RINGTONE_SET.
            sendError(type);
            return;
        }

        Intent broadcast = new Intent(ACTION_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        // Sent as a string, so the receiver parses it back into a Uri if it needs one.
        broadcast.putExtra(EXTRA_RINGTONE_URI, insertedUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendError(int type) {
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The error message is the localized resource text, not the exception's message, so it can
        // be shown to the user as it stands.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_failed));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The result is used as the RELATIVE_PATH on Android 10 and later and as the public folder
     * name before that, so both paths file a type in the same place.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** A bundled file from the playlist's folder in assets, otherwise the track's uri. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is put before the asset name, e.g. folder "games" with uri
            // "a.ogg" opens "games/a.ogg"; otherwise the uri is used as the asset path.
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(name);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Only 2xx answers pass: 204 / 100 is 2, while a 404 or a redirect left unfollowed (3xx)
        // is rejected before any bytes are read.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies 8 KiB at a time until read reports end of stream with -1.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closes only the output; the caller owns and closes the input.
            out.close();
        }
    }

    /** The last segment of the uri's path, e.g. "song.mp3" for "http://h/a/song.mp3?x=1". */
    private static String fileNameOf(AudioItem item) {
        // An asset uri is already a relative path; a remote uri is parsed so the query string and
        // host are left out, e.g. "?x=1" is dropped.
        String path = item.isAsset() ? item.uri : Uri.parse(item.uri).getPath();
        // With no slash, lastIndexOf gives -1 and the whole path is kept.
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        // A path ending in '/' or missing leaves no name, so the title or "track" plus ".mp3" is
        // used, e.g. title "Theme" gives "Theme.mp3".
        if (name.length() == 0) {
            name = (item.title != null && item.title.length() > 0 ? item.title : "track") + ".mp3";
        }
        // Swaps backslash, slash, colon, *, ?, quote, <, > and | for '_', so a title like "A/B"
        // becomes "A_B.mp3" rather than a subfolder.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
