package com.mivorio.ringtonegamehago;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Clients bind it (START) to read its state and
 * hand it their playlist, and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT. Every change is
 * reported through local broadcasts.
 *
 * A bundled track plays from the app's assets, a remote one from its cached copy when
 * AudioCacheService holds one, else it is streamed from its uri. At a track's end the playlist's
 * repeat and shuffle modes pick the next one.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    private static final String ACTION_PLAY = "com.mivorio.ringtonegamehago.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.ringtonegamehago.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.ringtonegamehago.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.ringtonegamehago.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.ringtonegamehago.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.ringtonegamehago.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.ringtonegamehago.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.ringtonegamehago.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.mivorio.ringtonegamehago.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.ringtonegamehago.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.ringtonegamehago.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.ringtonegamehago.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.ringtonegamehago.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.ringtonegamehago.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.ringtonegamehago.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.ringtonegamehago.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.ringtonegamehago.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.ringtonegamehago.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.ringtonegamehago.broadcast.ERROR";

    /**
     * The service while it exists, so the playlist manager's static calls reach it.
     */
    private static volatile AudioService runningInstance;

    /**
     * Where the next PLAY starts the track, in milliseconds. That PLAY sets it back to 0.
     */
    public int startPosition;

    /**
     * Whether the next PLAY of the track the service is paused on goes on from where it paused
     * (true) or starts again at startPosition (false). That PLAY sets it back to true.
     */
    private boolean resumeOnStart = true;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;

    private MediaPlayer player;
    /** The track the player holds, null when none. */
    private AudioItem currentItem;
    private boolean prepared;
    private boolean playWhenPrepared;
    private int seekWhenPrepared;
    private boolean streaming;
    private String nowPlayingText = "";
    private int lastStartId;

    private AudioCacheApi cache;
    private boolean cacheBound;

    // A PLAY from a finished download for a playlist the service did not hold. It waits for
    // onPlaylistLoaded to hand over the playlist with this id.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;
    private boolean pendingReloadSent;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder instanceof ServiceBinder) {
                cache = (AudioCacheApi) ((ServiceBinder) iBinder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        nowPlayingText = getString(R.string.no_track);
        Intent cacheIntent = new Intent("com.mivorio.ringtonegamehago.AudioCache.action.START", null, this, AudioCacheService.class);
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                skipTo(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                skipTo(playlist.next(Playlist.PlaylistTrigger.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningInstance == this) {
            runningInstance = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cache = null;
        unload();
        if (player != null) {
            player.release();
            player = null;
        }
        setState(PlaybackState.Stopped);
        updateNowPlayingText();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setResumeOnStart(boolean resume) {
        resumeOnStart = resume;
    }

    /**
     * The playlist that PLAY, PREVIOUS, NEXT and a track's end work on. It takes the service's
     * state as its playerState.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes straight from its remote uri rather than a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The track the player holds, null when it holds none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title followed by its artist, album and year in brackets, e.g. "Song (A, B,
     * 1999)"; the uri when it has no title; the no_track text when there is no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        if (title == null || title.length() == 0) {
            return (currentItem.uri != null) ? currentItem.uri : "";
        }
        StringBuilder details = new StringBuilder();
        appendDetail(details, currentItem.artist);
        appendDetail(details, currentItem.album);
        appendDetail(details, currentItem.year);
        if (details.length() == 0) {
            return title;
        }
        return title + " (" + details + ")";
    }

    private static void appendDetail(StringBuilder details, String value) {
        if (value != null && value.length() > 0) {
            if (details.length() > 0) {
                details.append(", ");
            }
            details.append(value);
        }
    }

    /**
     * The playing position in milliseconds, -1 while no track is ready.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 while no track is ready or the length is unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Moves the track to the position (milliseconds) and broadcasts POSITION_CHANGED. A track still
     * preparing starts there; with no track, the next PLAY does.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else if (currentItem != null) {
            seekWhenPrepared = position;
        } else {
            startPosition = position;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    /**
     * Called by the playlist manager (on its worker thread) with each playlist it loads. A PLAY
     * waiting for that playlist is played from it.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        if (loadedPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningInstance;
                if (service != null) {
                    service.playPending(loadedPlaylist);
                }
            }
        });
    }

    /**
     * Called by the playlist manager (on its worker thread) with a playlist it has just expanded.
     * A PLAY waiting for that playlist asks for the load once more: the manager handles intents in
     * turn, so the load runs after the expanded playlist is saved and hands it over through
     * onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningInstance;
                if (service != null) {
                    service.reloadPending(expandedPlaylist.id);
                }
            }
        });
    }

    private void handlePlay(Intent intent) {
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        if (type >= 0 && type < PlayerType.values().length) {
            playerType = PlayerType.values()[type];
        }
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        clearPending();
        if (playlistId == null) {
            play(trackIndex);
        } else if (playlist != null && playlistId.equals(playlist.id)) {
            play(findTrack(trackIndex, intent.getStringExtra(EXTRA_TITLE)));
        } else {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            sendPendingLoadIntent();
        }
    }

    private void playPending(Playlist loadedPlaylist) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loadedPlaylist.id)) {
            return;
        }
        int trackIndex = pendingTrackIndex;
        String title = pendingTitle;
        clearPending();
        if (playlist == null || !loadedPlaylist.id.equals(playlist.id)) {
            setPlaylist(loadedPlaylist);
        }
        play(findTrack(trackIndex, title));
    }

    private void reloadPending(String playlistId) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(playlistId) && !pendingReloadSent) {
            pendingReloadSent = true;
            sendPendingLoadIntent();
        }
    }

    private void sendPendingLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingLoadIntent = null;
            }
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        pendingLoadIntent = null;
        pendingReloadSent = false;
    }

    /**
     * The index of the track with the given title: trackIndex when its track has that title (or
     * no title is given), else the first track with that title, else trackIndex.
     */
    private int findTrack(int trackIndex, String title) {
        if (title == null || title.length() == 0) {
            return trackIndex;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && title.equals(item.title)) {
            return trackIndex;
        }
        for (int n = 0; n < playlist.size(); n++) {
            item = playlist.getItem(n);
            if (item != null && title.equals(item.title)) {
                return n;
            }
        }
        return trackIndex;
    }

    /**
     * Plays the track at trackIndex (the playlist's current track, or the first, when the index is
     * not valid). The track the service already holds goes on where it paused unless
     * setResumeOnStart(false) was called; otherwise it starts at startPosition.
     */
    private void play(int trackIndex) {
        int position = startPosition;
        boolean resume = resumeOnStart;
        startPosition = 0;
        resumeOnStart = true;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(trackIndex)) {
                trackIndex = 0;
            }
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (currentItem != null && AudioItem.same(item, currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (resume) {
                if (state == PlaybackState.Paused) {
                    startPlayer();
                }
            } else if (prepared) {
                player.seekTo(position);
                if (state != PlaybackState.Playing) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
            } else {
                seekWhenPrepared = position;
                playWhenPrepared = true;
                setState(PlaybackState.Preparing);
            }
            return;
        }
        loadTrack(trackIndex, true, position);
    }

    private void startPlayer() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playWhenPrepared = true;
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            playWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        unload();
        setState(PlaybackState.Stopped);
        updateNowPlayingText();
        stopSelf(lastStartId);
    }

    /**
     * Goes to the track PREVIOUS or NEXT moved the playlist to (-1: nowhere to go). A paused
     * service loads it and stays paused; otherwise it plays.
     */
    private void skipTo(int trackIndex) {
        if (trackIndex == -1) {
            return;
        }
        loadTrack(trackIndex, state != PlaybackState.Paused, 0);
    }

    /**
     * Makes the track at trackIndex the current one and prepares it, to play (or stay paused)
     * from position once ready. A track that can't be opened stops the service with ERROR.
     */
    private void loadTrack(int trackIndex, boolean play, int position) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        boolean trackChanged = !AudioItem.same(item, currentItem);
        unload();
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        playWhenPrepared = play;
        seekWhenPrepared = position;
        if (trackChanged) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            String reason = e.getMessage();
            if (reason == null || reason.length() == 0) {
                reason = e.getClass().getSimpleName();
            }
            fail(getString(R.string.audio_service_error_open, trackName(item), reason));
            return;
        }
        setState(play ? PlaybackState.Preparing : PlaybackState.Paused);
        updateNowPlayingText();
    }

    private void setDataSource(AudioItem item) throws IOException {
        MediaPlayer mediaPlayer = getPlayer();
        if (item.isAsset()) {
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (item.isRemote()) {
            String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
        } else {
            mediaPlayer.setDataSource(this, Uri.parse(item.uri));
        }
    }

    /**
     * The path of the uri's cached copy when the cache service has one and the file exists, else
     * null.
     */
    private String getCachedPath(String uri) {
        if (cache != null && cache.hasCachedFile(uri)) {
            String path = cache.getCachePath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    onTrackPrepared();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onTrackEnd();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    fail(getString(R.string.audio_service_error_play, trackName(currentItem), what, extra));
                    return true;
                }
            });
        }
        return player;
    }

    private void onTrackPrepared() {
        if (currentItem == null) {
            return;
        }
        prepared = true;
        if (seekWhenPrepared > 0) {
            player.seekTo(seekWhenPrepared);
        }
        seekWhenPrepared = 0;
        if (playWhenPrepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes choose the next track; when there
     * is none the service stops.
     */
    private void onTrackEnd() {
        int nextIndex = (playlist != null) ? playlist.next(Playlist.PlaylistTrigger.TRACK_END) : -1;
        if (nextIndex == -1) {
            stop();
        } else {
            loadTrack(nextIndex, true, 0);
        }
    }

    /**
     * Drops the track, stops, and reports the message with ERROR after the state and text
     * broadcasts, so the screen shows it last.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private static String trackName(AudioItem item) {
        if (item == null) {
            return "";
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /**
     * Resets the player so it holds no track.
     */
    private void unload() {
        if (player != null) {
            player.reset();
        }
        currentItem = null;
        prepared = false;
        playWhenPrepared = false;
        seekWhenPrepared = 0;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcast(intent);
    }

    private void updateNowPlayingText() {
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcast(intent);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
