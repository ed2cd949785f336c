/*
 * Fetches a file over HTTP into a sibling .part file and moves it onto the target only when the
 * body arrived whole, reporting each stage through local broadcasts. IntentService runs requests
 * in turn on one worker thread, while onStartCommand records cancels in cancelledUris on the main
 * thread. download checks that set once before connecting and again after each chunk. A mark is
 * cleared by the request it stops, by the end of any download of that uri, or by the queued cancel
 * itself.
 */
package com.mivorio.ringtonegamehago;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time. Each broadcast carries all the
 * request's extras back. A CANCEL for FROM_URI is taken on the main thread as soon as it arrives:
 * the download of that uri in progress stops between two chunks, and one still queued ends
 * CANCELLED without fetching anything.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.ringtonegamehago.FileDownloader.action.CANCEL";
    /**
     * Each read takes up to 16384 bytes and the cancel mark is checked once per read, so a
     * cancelled download can still write one more chunk before it stops.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * A connect taking over 15 s, or a single read waiting over 30 s, throws and ends in ERROR
     * through the catch below.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * PROGRESS goes out at most once per 250 ms. lastReportTime starts at 0, so the first chunk is
     * always reported.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Uris whose cancel arrived and was not yet taken by their download. */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent may be busy with the download itself.
            String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
            if (fromUri != null)
                cancelledUris.add(fromUri);
        }
        // The cancel is queued as well; onHandleIntent only clears its mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now, so the mark must
            // not stop a later request for the same uri.
            String fromUri = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
            if (fromUri != null)
                cancelledUris.remove(fromUri);
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        final String fromUri = request.getStringExtra("com.mivorio.ringtonegamehago.extra.FROM_URI");
        final String toPath = request.getStringExtra("com.mivorio.ringtonegamehago.extra.TO_PATH");

        // remove both tests and consumes the mark, so a cancel that arrived before this request
        // began answers only this request, with CANCELLED and no DOWNLOADING.
        if (fromUri != null && cancelledUris.remove(fromUri)) {
            send(resultIntent(request, "com.mivorio.ringtonegamehago.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        send(resultIntent(request, "com.mivorio.ringtonegamehago.FileDownloader.broadcast.DOWNLOADING"));

        HttpURLConnection connection = null;
        File temp = null;
        try {
            // A null or malformed FROM_URI makes the URL constructor throw, which the catch turns
            // into ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = request.getStringExtra("com.mivorio.ringtonegamehago.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            // Anything outside 2xx, e.g. 404 or 304, ends in ERROR with the code and the server's
            // message.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                sendError(request, getString(R.string.download_error_http, code, message != null ? message : ""));
                return;
            }
            // Both sides go through baseType, so a refused "audio/x-mpegurl" matches a response
            // "Audio/X-MpegURL; charset=utf-8". A response without a Content-Type is never
            // refused.
            String type = baseType(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.mivorio.ringtonegamehago.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && type.length() > 0) {
                for (String refused : unacceptable) {
                    if (refused != null && type.equals(baseType(refused))) {
                        sendError(request, getString(R.string.download_error_unacceptable_type, type));
                        return;
                    }
                }
            }
            // 0 means unknown: PROGRESS then carries TOTAL_BYTES 0 and the length check after the
            // loop is skipped.
            long total = contentLength(connection);

            File target = new File(toPath);
            File folder = target.getAbsoluteFile().getParentFile();
            folder.mkdirs();
            // Writing into name.part leaves any existing target untouched until the finished copy
            // replaces it.
            temp = new File(folder, target.getName() + ".part");

            long received = 0;
            // reported holds the byte count of the last PROGRESS, so a final one is sent after the
            // loop only if the last chunks went unreported. Starting at -1 means an empty body
            // still gets one PROGRESS with 0.
            long reported = -1;
            long lastReportTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        received += count;
                        if (cancelledUris.contains(fromUri)) {
                            cancelled = true;
                            break;
                        }
                        long now = System.currentTimeMillis();
                        if (now - lastReportTime >= PROGRESS_INTERVAL_MS) {
                            sendProgress(request, received, total);
                            reported = received;
                            lastReportTime = now;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // The partial file is dropped. The finally block clears the mark that stopped the
            // loop.
            if (cancelled) {
                temp.delete();
                send(resultIntent(request, "com.mivorio.ringtonegamehago.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            if (reported != received)
                sendProgress(request, received, total);
            // E.g. Content-Length 1000 with 600 bytes received drops the partial file, and ERROR
            // reports 600 and 1000.
            if (total > 0 && received != total) {
                temp.delete();
                sendError(request, getString(R.string.download_error_incomplete, received, total));
                return;
            }
            // renameTo may not replace an existing file, so the old target is removed first.
            if (target.exists())
                target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                sendError(request, getString(R.string.download_error_store, toPath));
                return;
            }
            send(resultIntent(request, "com.mivorio.ringtonegamehago.FileDownloader.broadcast.DOWNLOADED"));
        } catch (Exception e) {
            if (temp != null)
                temp.delete();
            String reason = e.getMessage();
            sendError(request, getString(R.string.download_error, reason != null ? reason : e.getClass().getSimpleName()));
        } finally {
            if (connection != null)
                connection.disconnect();
            // Clearing the mark on every exit keeps a cancel that arrived late in this download
            // from stopping the next request for the same uri.
            if (fromUri != null)
                cancelledUris.remove(fromUri);
        }
    }

    /** "Audio/MPEG; charset=x" gives "audio/mpeg"; null gives "". */
    private static String baseType(String contentType) {
        if (contentType == null)
            return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase(Locale.US);
    }

    /** The Content-Length, or 0 when the server did not send one. */
    private static long contentLength(HttpURLConnection connection) {
        // A non-numeric header such as "abc" also gives 0. A negative value passes through, but
        // the total > 0 check treats it as unknown.
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException ignore) {
            }
        }
        return 0;
    }

    /** A broadcast of that action carrying all the request's extras back. */
    static Intent resultIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        // With this category, a receiver's IntentFilter matches only if it also lists
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the extras lets a receiver read FROM_URI, TO_PATH and any extras of its own from
        // every stage broadcast.
        Bundle extras = request.getExtras();
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    private void sendProgress(Intent request, long received, long total) {
        Intent intent = resultIntent(request, "com.mivorio.ringtonegamehago.FileDownloader.broadcast.PROGRESS");
        // Both counts are longs: bytes written to the .part file so far, and the Content-Length or
        // 0.
        intent.putExtra("com.mivorio.ringtonegamehago.extra.PROGRESS_BYTES", received);
        intent.putExtra("com.mivorio.ringtonegamehago.extra.TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = resultIntent(request, "com.mivorio.ringtonegamehago.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.mivorio.ringtonegamehago.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
