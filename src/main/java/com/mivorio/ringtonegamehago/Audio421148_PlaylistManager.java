/*
 * Runs playlist load, expand and save jobs one at a time in a background service and reports each
 * outcome to in-process listeners through local broadcasts. onHandleIntent dispatches on the
 * intent action: a load reads a stored file, an expand builds a larger playlist from four
 * string-array resources, and a save writes the current playlist to app storage. The resulting
 * playlist is held in a static field so a later expand or save can use what an earlier load
 * produced. Every status change is also committed to shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from outside the service. A cancel intent is handled
 * in onStartCommand rather than waiting in the queue, and it sets flags that the running job
 * checks.
 */
package com.mivorio.ringtonegamehago;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio421148_PlaylistManager extends IntentService {
    /**
     * Set by a cancel in onStartCommand and read on the worker thread, so it is volatile; nothing
     * in this class resets it.
     */
    private volatile boolean         cancelled;

    /**
     * The status of the job in progress; broadcastError and the not-loaded broadcast copy its name
     * into their intents.
     */
    private volatile PlaylistStatus         status         = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast can rely
     * on it being set.
     */
    private LocalBroadcastManager                      broadcastManager;

    /**
     * The file reader or writer in use, kept in a field so a cancel or onDestroy can mark it
     * CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Shared by every instance and by static callers; a load, an expand, or setLoadedPlaylist
     * replaces it.
     */
    private static Playlist loadedPlaylist;

    public Audio421148_PlaylistManager() {
        super("Audio421148_PlaylistManager");
    }

    /**
     * Sets the max age to 0, and loadPlaylist skips the staleness check for any age that is not
     * positive, so this load accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio421148_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled. Only stale, not-found and I/O errors set a status here; on a FAILED or cancelled
     * read the status is left as it was.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        Playlist loadedPlaylist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // measured age.
                final long now = System.currentTimeMillis();

                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && playlistFile.state !=
                        Playlist.PlaylistFile.State.FAILED) {
                    // For example, a file written 90,000,000 ms ago with a max age of 86,400,000
                    // ms is stale; a negative age, meaning a timestamp in the future, counts as
                    // stale too.
                    final long file_age = now - playlistFile.timestamp;
                    if (max_age > 0 && (file_age < 0 || file_age > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService gets the playlist here; the static field and the loaded
                        // broadcast are set later in onHandleIntent, and only if no cancel came
                        // in.
                        loadedPlaylist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (final FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf needs the stored string to match a
     * PlaylistStatus constant name, which setStatus ensures by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // PACKAGE_NAME serves as the preferences file name, matching the file setStatus writes to.
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, is rejected with ERROR_SAVING and an error
     * broadcast before any file is opened.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlistToSave);
        if (playlistFile == null) {
            return;
        }

        try {
            // The state is set before the stream opens, so a cancel or onDestroy during the write
            // finds it WRITING.
            playlistFile.state = Playlist.PlaylistFile.State.WRITING;
            DataOutputStream dos = null;
            try {
                // openFileOutput in private mode creates or overwrites the named file in the app's
                // own files directory.
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.write(dos);
                playlistFile.state = Playlist.PlaylistFile.State.COMPLETED;
            }
            catch (final IOException io) {
                playlistFile.state = Playlist.PlaylistFile.State.FAILED;

                // Rethrown so that the outer catch sets ERROR_SAVING and broadcasts the error; the
                // state was marked FAILED just before.
                throw io;
            }
            finally {
                // dos is still null if openFileOutput threw, and then there is nothing to flush or
                // close.
                if (dos != null) {
                    try {
                        dos.flush();
                    }
                    finally {
                        // The nested finally closes the stream even when flush throws.
                        dos.close();
                    }
                }
            }

            // Reached only when write, flush and close all finished without an exception.
            setStatus(PlaylistStatus.SAVED);

            // Notify subscribers that the save has completed.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (final IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it. commit writes at once instead of in the
     * background, so a readStatus call made right after already sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        // Save the status in storage.
        final SharedPreferences sp = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFS_STATUS, status.name());

                spe.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status before calling. A null
     * filename or id is left out of the intent rather than stored as null.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Notify subscribers of the errors.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without access to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here too, as an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A file being saved is not marked cancelled, so a save can finish its write; a read or write
     * still running for any other status is marked CANCELLED.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.State.READING || playlistFile.state == Playlist.PlaylistFile.State.WRITING) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // Only a builder that is pending or running is cancelled; one that has finished is left
        // alone.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistBuilder.State.PENDING || playlistExpander.state == Playlist.PlaylistBuilder.State.RUNNING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so the jobs never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String file_name = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name fails at once with ERROR_LOADING and an error broadcast.
                if (file_name != null && !"".equals(file_name)) {
                    final Playlist loadedPlaylist = loadPlaylist(file_name, max_age);
                    // Checked after the load returns, because a cancel may have arrived while the
                    // file was being read; any cancel flag sends CANCELLED_LOADING in place of a
                    // loaded or not-loaded result.
                    if (!cancelled && ((playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            // Notify subscribers that the playlist has loaded into memory.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only once the load has succeeded and
                            // was not cancelled.
                            Audio421148_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, file_name);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            // Notify subscribers that the playlist has not been loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells listeners why, for example STALE or NOT_FOUND;
                            // after a FAILED read it is still LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, file_name);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file_name, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file_name, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist stored by an earlier load or expand; with none
                // stored it fails with ERROR_EXPANDING and a broadcast with no id.
                final Playlist playlistToExpand = Audio421148_PlaylistManager.getLoadedPlaylist();
                if (playlistToExpand != null) {
                    // Start by saving the id of the playlist to expand.
                    // We'll need this id at the end to broadcast messages.
                    String playlist_id = playlistToExpand.id;

                    // Next load the string arrays containing the data needed to expand the playlist.
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when the extra is missing, and getStringArray
                    // is then called with 0.
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Read the name of the file we're supposed to save the playlist to when we're done.
                    final String file_name = intent.getStringExtra(EXTRA_FILENAME);
                    // Determine whether or not we're supposed to save the file to storage once we're done.
                    final boolean saveAfterExpanding = !"".equals(file_name) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Now extract the playlist tracks from the data and add them to the playlist.
                    Playlist expandedPlaylist = null;

                    // A cancel seen before work starts ends the job here with CANCELLED_EXPANDING,
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        if (playlistToExpand != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // The builder takes the id and title in its constructor; the other
                                // fields are copied from the source playlist after the builder is
                                // made.
                                playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    final String[] file_array = resources.getStringArray(files);
                                    final String[] title_array = resources.getStringArray(titles);
                                    final String[] description_array = resources.getStringArray(descriptions);
                                    final String[] track_type_array = resources.getStringArray(track_types);

                                    // A local copy of the volatile field is used so that every
                                    // step below works on the same builder.
                                    final Playlist.PlaylistBuilder expander = playlistExpander;
                                    expander.description = playlistToExpand.description;
                                    expander.artist = playlistToExpand.artist;
                                    expander.image = playlistToExpand.image;
                                    expander.album = playlistToExpand.album;

                                    // The four arrays are passed as parallel lists, one entry per
                                    // track in each.
                                    expandedPlaylist = expander.addTracks(file_array, title_array, description_array, track_type_array).build();
                                }
                            }
                        }
                    }

                    // Determine if we were cancelled while expanding the playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel during addTracks or build is reported as CANCELLED_EXPANDING
                        // even when a playlist was returned, and that playlist is then discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            // The order is EXPANDED status, then AudioService, then the static
                            // field and the broadcast, then the optional save, which moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Let the audio service know that the playlist has been expanded.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Notify subscribers that the playlist has been expanded.
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio421148_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save the playlist after expanding if requested.
                            if (saveAfterExpanding) {
                                // A missing file name still passes the check that set
                                // saveAfterExpanding, since "".equals(null) is false; savePlaylist
                                // then reports ERROR_SAVING.
                                savePlaylist(expandedPlaylist, file_name);
                            }
                        }
                        else {
                            // A null result with no cancel means no resources were available or
                            // the builder produced nothing.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is stored at the moment; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio421148_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the queue, so a cancel takes
     * effect while an earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flags are volatile, so the worker thread sees the change on its next check.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any builder still pending or
                // running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**************************************************************************
     * Publicly visible constants for application code to use for event types.
     **************************************************************************/
    private static final String     PACKAGE_NAME                       = "com.mivorio.ringtonegamehago.Audio421148.PlaylistManager";
    /**
     * Actions and broadcasts share this prefix, which is also the preferences file name used by
     * setStatus and readStatus.
     */
    private static final String     ACTION_PREFIX                      = PACKAGE_NAME + ".";

    public static final String      ACTION_LOAD                        = ACTION_PREFIX + "action.LOAD";

    public static final String      ACTION_SAVE                        = ACTION_PREFIX + "action.SAVE";
    public static final String      ACTION_EXPAND                      = ACTION_PREFIX + "action.EXPAND";
    public static final String      ACTION_CANCEL                      = ACTION_PREFIX + "action.CANCEL";

    public static final String      BROADCAST_PREFIX                   = ACTION_PREFIX + "broadcast.";

    public static final String      BROADCAST_ERROR                    = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX.
     */
    public static final String      EXTRA_PREFIX                       = "com.mivorio.ringtonegamehago.PlaylistManager.extra.";

    public static final String      EXTRA_DESCRIPTIONS_RES_ID          = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String      EXTRA_FILENAME                     = EXTRA_PREFIX + "FILENAME";
    public static final String      EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String      EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String      EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String      EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String      EXTRA_TRACK_TYPES_RES_ID           = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**********************************************************************************
     * PlaylistManager actions, extras, and broadcasts that other classes can refer to.
     **********************************************************************************/
    public static final String      BROADCAST_PLAYLIST_LOADED          = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String      BROADCAST_PLAYLIST_NOT_LOADED      = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String      BROADCAST_PLAYLIST_SAVED           = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String      BROADCAST_PLAYLIST_EXPANDED        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String      EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String      EXTRA_STATUS                       = EXTRA_PREFIX + "STATUS";


    /************************************************************************
     * Private constants for internal use by the Playlist Loader.
     ************************************************************************/
    private static final String     PREFS_STATUS                 = "STATUS";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, small enough for int arithmetic
     * before the widening to long. A load intent without a max-age extra uses it.
     */
    static final long               DEFAULT_MAX_AGE_MILLISECS    = 24 * 60 * 60 * 1000;
}
