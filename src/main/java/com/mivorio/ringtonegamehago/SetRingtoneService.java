package com.mivorio.ringtonegamehago;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import java.net.URLConnection;
import java.util.Locale;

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

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directoryName = directoryFor(type);
        if (item == null || item.uri == null || item.uri.length() == 0 || directoryName == null) {
            sendError(type);
            return;
        }
        // Null when shared storage is not available.
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (directory == null) {
            sendError(type);
            return;
        }
        File file = new File(directory, fileNameOf(item));
        Uri insertedUri = null;
        boolean copied = false;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            copy(openTrack(item, folder), file);
            copied = true;

            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left by an earlier copy to the same path is replaced.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            insertedUri = getContentResolver().insert(contentUri, values);
            if (insertedUri == null) {
                throw new IOException("MediaStore refused " + path);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, insertedUri);
            // The platform skips the setting silently when it cannot tell the uri is audio.
            if (!insertedUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("Default sound not set to " + insertedUri);
            }
        } catch (IOException | RuntimeException e) {
            // Nothing is left behind: neither the copy nor its MediaStore row.
            if (insertedUri != null) {
                try {
                    getContentResolver().delete(insertedUri, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            if (copied) {
                file.delete();
            }
            sendError(type);
            return;
        }

        Intent broadcast = new Intent(ACTION_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_RINGTONE_URI, insertedUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendError(int type) {
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_failed));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** A bundled file from the playlist's folder in assets, otherwise the track's uri. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(name);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                http.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
        }
        return connection.getInputStream();
    }

    /** Copies through a temporary file, so a failed read leaves an earlier copy untouched. */
    private static void copy(InputStream in, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            in.close();
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    /** The last segment of the uri's path, e.g. "song.mp3" for "http://h/a/song.mp3?x=1". */
    private static String fileNameOf(AudioItem item) {
        String path = item.isAsset() ? item.uri : Uri.parse(item.uri).getPath();
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        if (name.length() == 0) {
            name = (item.title != null && item.title.length() > 0 ? item.title : "track") + ".mp3";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "m4a":
            case "mp4":
            case "aac":
                return "audio/mp4";
            case "wav":
                return "audio/x-wav";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            case "mid":
            case "midi":
                return "audio/midi";
            default:
                return "audio/mpeg";
        }
    }
}
