package com.mivorio.ringtonegamehago;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's uri: reads the statistics page 7.html of the stream's server
 * (same scheme, host and port), "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle" inside html tags.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    private static final int TIMEOUT_MS = 10000;

    private final MetadataFetchListener listener;

    public MetadataFetchTask(MetadataFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // Stream servers refuse clients that do not look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return parse(new String(body.toByteArray(), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.fetchFinished(result);
    }

    /** Parses a 7.html body; the song title is everything after the sixth comma. */
    static TrackMetadata parse(String page) {
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            return new TrackMetadata(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
