/*
 * Reads a bundled track's tags through MediaMetadataRetriever and hands the resulting MediaInfo,
 * or null when the track cannot be read, to the listener in onPostExecute. The static readInfo and
 * release helpers do the reading and cleanup around the retriever.
 */
package com.mivorio.ringtonegamehago;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title, artist, album and year of a bundled track, executed with its AssetFileDescriptor. */
public class ArtFetchTask extends TrackInfoTask<AssetFileDescriptor, MediaInfo> {
    private final MediaInfoListener listener;

    public ArtFetchTask(MediaInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this track's bytes, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            // The listener then gets null, so gotInfo must accept it.
            return null;
        } finally {
            // The retriever is released and the descriptor closed on success and failure alike;
            // the task closes the descriptor it was given.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(MediaInfo result) {
        listener.gotInfo(result);
    }

    /**
     * Each field is what extractMetadata returns, null when the track lacks that tag.
     */
    static MediaInfo readInfo(MediaMetadataRetriever retriever) {
        return new MediaInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release() declares IOException on newer platforms.
        }
    }
}
