/*
 * Reads a remote track's metadata off the caller's thread from the uri given to execute, via a
 * MediaMetadataRetriever passed to ArtFetchTask.readInfo, then hands the result to the listener. A
 * RuntimeException from setDataSource or the read yields null instead.
 */
package com.mivorio.ringtonegamehago;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title, artist, album and year of a remote track, executed with its uri. */
public class CoverFetchTask extends TrackInfoTask<String, MediaInfo> {
    private final MediaInfoListener listener;

    public CoverFetchTask(MediaInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return ArtFetchTask.readInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, including the failure that returns null.
            ArtFetchTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaInfo result) {
        // A failed read arrives here as null, so gotInfo receives null.
        listener.gotInfo(result);
    }
}
