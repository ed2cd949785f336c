package com.mivorio.ringtonegamehago;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetches (ArtFetchTask, CoverFetchTask, MetadataFetchTask),
 * so the screen can keep whichever one runs in one field and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
