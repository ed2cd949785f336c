/*
 * Runs a screen that lists one bundled playlist of audio tracks and drives playback, caching and
 * ringtone setting for it through background services. Taps, menu picks and context-menu picks
 * become intents sent to AudioService, AudioCacheService, SetRingtoneService and
 * Audio421148_PlaylistManager. Their replies come back as local broadcasts that the inner
 * receivers turn into seek bar, title, button and list updates. The playlist, audioService and
 * audioCacheService fields are shared by nearly every method and are null until the playlist is
 * built or loaded and until onStart's bindings connect, so handlers check them before acting.
 * onStart binds and registers, while onStop saves the playlist, unbinds and unregisters; the
 * current track, mode choices and list scroll position persist in shared preferences between
 * visits.
 */
package com.mivorio.ringtonegamehago;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio421148 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Reused by showToast, so each message updates this one Toast's text rather than creating a
     * new Toast every time.
     */
    private Toast toast = null;
    /**
     * Tint for the main transport controls and texts, set by applyThemeColors. The starting value
     * stays only when the toolbar theme attribute resolves to 0 and no swatch color has been
     * passed in.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from primaryColor and the toolbar theme color.
     */
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect. playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for AudioService but before the connection arrives. This
     * stops onStart from binding twice, and lets onStop still unbind a binding that hasn't
     * connected yet.
     */
    private boolean serviceBindRequested = false;

    /**
     * These four flags gate both the entries added in onCreateContextMenu and the handling in
     * onContextItemSelected, so a disabled action does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareItem = true;

    private static boolean defaultFlag = true;

    /**
     * Blink phase used by trackBlinker. It decides whether the next tick shows or hides the
     * current-time text, not the title.
     */
    private boolean titleVisible = false;

    /**
     * Obtained through the binder in playlistConnection. Unlike audioCacheService, which onStop
     * clears, this reference is dropped only in onDestroy, so it can outlive the binding.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int toolbarColor;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Created on the thread that constructs the activity, the main thread. Runnables posted here
     * from fetch callbacks therefore touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
     * consumed once, by playlistConnection or refreshAdapter, whichever sees both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 once the service and playlist are ready. onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to tell a
     * placeholder from a real title, and it is saved across recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item, kept only when the playlist is expandable. Its expanded action view
     * serves as the progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested while refreshItem didn't exist yet, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu item is kept. It follows playlistExpandable.
     */
    private boolean needsRefresh;
    /**
     * Position of this class name in the activity_000_classes array, found in onCreate, or -1 when
     * absent. It picks the title used for the fallback share text.
     */
    int activityIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown in the RecyclerView. When the service already holds the same playlist,
     * playlistConnection replaces this with the service's object so both sides refer to one list.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the playlist comes from the manager service and
     * Audio421148_playlist.json. When false, onCreate builds it directly from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Carries a ringtone request across the permission dialog, the system write-settings screen
     * and the permission result. Type 1 is ringtone, 2 notification and 3 alarm, and -1 means
     * nothing is pending. The type doubles as the permission request code.
     */
    private int pendingType = -1;
    /**
     * Playlist row that the pending ringtone request applies to, or -1 when none.
     */
    private int pendingTrackIndex = -1;

    private AudioCacheApi cacheSwitcher;

    /**
     * Set when cacheConnection connects. onStart binds the cache service again only while it is
     * false.
     */
    private boolean cacheServiceBound;

    // State used in showing the track information dialog.
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it after the text is set.
     */
    int trackInfoScrollY;
    /**
     * URI of the last stream whose metadata fetch gave no figures. isDifferentFromLast compares
     * against it so that stream is not fetched again.
     */
    volatile String lastHtml;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value restored
     * from the bundle means the fetch starts again when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is meant to be shown. Its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared across instances. isParentReachable asks it whether the current theme matches
     * material.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Builds the share and status text for one item. With a title and any of artist, album or
     * year, the present ones follow in parentheses, comma-separated in that order: title T, artist
     * A, album B and no year give T (A, B). Without a title the URI alone is used. The result is
     * then put into the listening_to format, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                if (artistPresent || albumPresent || yearPresent) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (artistPresent) {
                        sb.append(artist);
                        if (albumPresent) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (yearPresent) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (albumPresent) {
                        sb.append(album);
                        if (yearPresent) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (yearPresent) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Remote items get a space and their URI appended, so T (A) becomes T (A) followed
                // by the URI.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                string = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        string = getString(R.string.listening_to, string);
        return string;
    }

    /**
     * Handles the transport and mode buttons wired up in onCreate. Play hands this playlist to the
     * service and starts it at the playlist's current index. Pause and stop go to the service
     * whatever playlist it holds. Prev and next move the service only when it is playing this
     * playlist, and otherwise only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX is
                // resolved against it. startPosition is reset to 0 before every play request, as
                // in playTrackAt.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Index 0 is sent when there is no playlist yet.
                int trackIndex = 0;
                if (this.playlist != null)
                    trackIndex = this.playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.ringtonegamehago.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.ringtonegamehago.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // The service steps only when it holds this same playlist. Otherwise it would move
            // through its own list, so the local list is stepped instead.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, reading the current mode from the stored preference
            // rather than from the playlist object.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the mode and
            // shows a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from getAudioPrefs, defaulting to OFF when it was never stored. valueOf
     * throws IllegalArgumentException for a stored name that isn't a RepeatMode. The playlist,
     * then service, then OFF fallback is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Carries out a context-menu pick. The item id is the playlist row and the group id the
     * action, matching the groups added in onCreateContextMenu and addCacheItems. Group 6 is info;
     * 1, 2 and 3 set the ringtone, notification and alarm sound; 4 shares; 11 to 19 are cache and
     * playback actions. Groups 14 and 15, and group 11 when it starts a download, break out to the
     * analytics calls at the end, and the others return straight away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        // An id of -1 carries no row, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Storing the item and showing dialog 3 starts the fetch, because
                        // onPrepareDialog for id 3 reads pendingItem and launches the matching
                        // task.
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                // Setting a sound needs write-settings access first, on API 23 and later, and then
                // storage permission. Each path ends in startRingtoneSetting, with the type mapped
                // from the group id.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            // Falls back to the activity's title in the listening_to format when
                            // the built text is empty.
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, ActivityLabels.getTitle(this, activityIndex))
                                    : nowPlayingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Download-and-play applies only to cacheable, non-live tracks.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Two request codes from PendingIntentIds keep the play intent and the
                        // nested playlist-load intent as separate PendingIntents.
                        int requestCode = PendingIntentIds.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;

                        // This play intent is not started here. Wrapped in cachePlayerPi, it is
                        // handed to the cache service as the autoplay intent, naming this track
                        // index and playlist id.
                        Intent serviceIntent = new Intent(
                                "com.mivorio.ringtonegamehago.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        serviceIntent.putExtra(
                                "com.mivorio.ringtonegamehago.extra.TRACK_INDEX",
                                trackIndex);

                        serviceIntent.putExtra(
                                "com.mivorio.ringtonegamehago.extra.PLAYER_TYPE",
                                0);

                        if (currentPlaylist != null) {
                            serviceIntent.putExtra(
                                    "com.mivorio.ringtonegamehago.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        serviceIntent.putExtra(
                                "com.mivorio.ringtonegamehago.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio421148_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra(
                                    "com.mivorio.ringtonegamehago.extra.TITLE",
                                    trackTitle);
                        }

                        // A PendingIntent that loads Audio421148_playlist.json through the
                        // playlist manager. It travels inside the play intent under
                        // PLAYLIST_LOAD_INTENT.
                        Intent playlistManagerIntent = Audio421148_PlaylistManager.createLoadIntent(
                                this,
                                "Audio421148_playlist.json");

                        PendingIntent playlistManagerPi = PendingIntent.getService(
                                this,
                                PendingIntentIds.next(),
                                playlistManagerIntent, 0);

                        serviceIntent.putExtra(
                                "com.mivorio.ringtonegamehago.extra.PLAYLIST_LOAD_INTENT",
                                playlistManagerPi);

                        PendingIntent cachePlayerPi = PendingIntent.getService(
                                this,
                                requestCode,
                                serviceIntent, 0);

                        // Without a PendingIntent there is nothing to hand over for autoplay, so
                        // the request is dropped with a toast.
                        if (cachePlayerPi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound the call goes straight to it. Otherwise
                        // a DOWNLOAD intent with AUTOPLAY true starts the service, which works
                        // even before cacheConnection has connected.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, cachePlayerPi);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.ringtonegamehago.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY_INTENT", cachePlayerPi);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Plain download: same eligibility as group 11, with AUTOPLAY false and no
                    // play intent.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.ringtonegamehago.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.ringtonegamehago.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel needs the bound cache service, since it reads the item's status from that
                // service's cacheMap.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = track.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            // Only a queued or running download is cancelled. The cancel intent
                            // goes to FileDownloader with the URI, the current time and the
                            // currently selected cache file name.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.ringtonegamehago.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.ringtonegamehago.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.ringtonegamehago.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Both groups play the row; addCacheItems adds only group 14.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track. This is the same test addCacheItems uses to offer them.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                // Rewind: for the service's current track it seeks to 0 and clears the stored
                // progress. For any other row only the cache service's stored progress is reset to
                // 0. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file through the bound service, or with a DELETE
                            // intent when it isn't bound.
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.ringtonegamehago.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.ringtonegamehago.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only through the breaks above.
        getEventAction();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Yields audio_event, the event name built from this activity's analytics type.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the UI, restores saved dialog and refresh state, and then either builds the playlist
     * from resource arrays or asks the playlist manager for it. Services are not touched here;
     * they are bound in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio421148_activity_title);
        // The controls layout is inflated into the stub. View.NO_ID leaves the inflated layout
        // with the id given in its own layout file.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never change its own size, so it
        // need not relayout itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class among activity_000_classes by full name: with package p, class p.X
        // matches entry X. When no entry matches, the index stays -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (className.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean trackInfoActive;
        // Restoring after recreation. A restored pendingItem means an info fetch was interrupted,
        // and it also counts as track info being active for the staleness choice below.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status text back on the title view before the service reconnects.
                setTrackTitle(statusText);
            }
            // A refresh that was in progress before recreation is shown again once the menu is
            // created.
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack of -1 means no track starts on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, the playlist arrives later by broadcast, so only
        // the flags are set here.
        if (!Audio421148_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefresh = true;
                // The usual staleness limit is the manager's default of 24 hours. It drops to 0
                // when track info was showing or being fetched.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoActive ? Audio421148_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // A non-expandable playlist is built at once from the four parallel resource
                // arrays of files, titles, descriptions and types, using the stored shuffle and
                // repeat modes, and is shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio421148/playlist_852087_495624_421148";
                builder.trackSource = Playlist.PlaylistBuilder.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio421148_track_files),
                        resources.getStringArray(R.array.Audio421148_track_titles),
                        resources.getStringArray(R.array.Audio421148_track_descriptions),
                        resources.getStringArray(R.array.Audio421148_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept. A fresh start recomputes them, with
            // needsRefresh following playlistExpandable.
            if (bundle == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio421148_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        // Rotation of the default display at the time the screen was created.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the progress dialog shown while
     * that info is fetched. Their contents are filled later in onPrepareDialog, which runs on each
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one through onCreateDialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu and keeps or drops the share and refresh items. A refresh started
     * before the menu existed gets its progress indicator here, since showRefreshProgress could
     * only record it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // The refreshInProgress flag set by showRefreshProgress while there was no item now
            // gets its indicator.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into contentAdLayout again after the superclass's delayed hook, as onCreate
     * does at startup.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference. The binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * overrideSuper true means the pick is fully handled here. Shuffle picks, and repeat picks
     * when there is no playlist, are also passed on to the superclass after any change made here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean overrideSuper = true;

        switch (menuItem.getItemId()) {
            default:
                overrideSuper = false;
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before a refresh, because the
                // expanded playlist replaces the adapter contents.
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                overrideSuper = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                overrideSuper = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    overrideSuper = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    overrideSuper = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    overrideSuper = false;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // When the service has a track loaded, the share text comes from the service's
                // now-playing text, skipping the no_track placeholder, with the URI appended for
                // remote items. Otherwise it is built from the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + currentItem.uri;
                        }
                    }
                } else {
                    int currentTrack = -1;

                    if (playlist != null)
                        currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                String shareSubject = nowPlayingText;
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, ActivityLabels.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(shareIntent);
                break;
        }

        if (!overrideSuper) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs before each showing. For 2 it copies the trackInfo fields into the dialog, hiding each
     * heading, divider and value whose text is null or empty. For 3 it starts the fetch for
     * pendingItem: MetadataFetchTask for live streams, ArtFetchTask for asset files and
     * CoverFetchTask for other URIs. Each successful fetch ends by removing 3 and showing 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while it is meant to be up and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null)
                return;
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String trackTitle;
                // An empty title is replaced by the track_has_no_title string rather than hidden.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackTitle = this.trackInfoTitle;
                } else {
                    trackTitle = getString(R.string.track_has_no_title);
                }
                titleView.setText(trackTitle);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out. Scrolling now would be clamped to the old content height.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // A live stream whose URI equals lastHtml gave no figures last time, so empty
                // metadata is shown at once without fetching.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isDifferentFromLast(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        // MetadataFetchTask calls this listener when it finishes, and
                        // showTrackInfo moves the rest of the work onto the handler.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchListener() {
                            @Override
                            public void fetchFinished(TrackMetadata trackMetadata) {
                                showTrackInfo(pendingItem, trackMetadata);
                            }
                        });
                        this.infoTask = metadataTask;
                        metadataTask.execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    MediaInfoListener mediaInfoListener = new MediaInfoListener() {
                        @Override
                        public void gotInfo(MediaInfo result) {
                            // Runs when the file's info arrives: it clears the pending fetch,
                            // removes the progress dialog and fills the info fields. A null result
                            // leaves artist, album and year empty. The title falls back to the
                            // playlist item's title when the result has none.
                            infoTask = null;
                            Audio421148.this.pendingItem = null;
                            removeDialog(3);
                            String title = result != null ? result.title : null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    String fileName;
                    // Asset tracks are opened as asset file descriptors, with the playlist folder
                    // prefixed when it is set: folder f and URI a.mp3 open f/a.mp3.
                    if (pendingItem.isAsset()) {
                        ArtFetchTask artFetchTask = new ArtFetchTask(mediaInfoListener);
                        this.infoTask = artFetchTask;
                        try {
                            fileName = pendingItem.uri;
                            String folder = this.playlist.folder;
                            if ((folder != null) && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            artFetchTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // When the asset can't be opened, the pending state is cleared and the
                            // progress dialog is removed through the handler, after this prepare
                            // call returns, rather than from inside it.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null)
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });

                        }
                    } else {
                        // Other non-live URIs go to CoverFetchTask, which reports through the same
                        // listener.
                        CoverFetchTask coverFetchTask = new CoverFetchTask(mediaInfoListener);
                        this.infoTask = coverFetchTask;
                        coverFetchTask.execute(pendingItem.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubItem = shuffleItem.getSubMenu();
            if (shuffleSubItem != null) {
                MenuItem itemToCheck;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemToCheckResId = R.id.shuffle_mode_off;
                // Every mode other than SEQUENTIAL checks the shuffle-on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheckResId = R.id.shuffle_mode_off;
                } else {
                    itemToCheckResId = R.id.shuffle_mode_on;
                }
                itemToCheck = shuffleSubItem.findItem(itemToCheckResId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubItem = repeatItem.getSubMenu();
            if (repeatSubItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemToCheckResId;
                switch (repeatMode) {
                    case OFF:
                        itemToCheckResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemToCheckResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheckResId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemToCheckResId = R.id.repeat_mode_off;
                }
                MenuItem itemToCheck = repeatSubItem.findItem(itemToCheckResId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves scroll position and current track whenever the screen leaves the foreground;
     * refreshAdapter reads the scroll position back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The request code is the pending type, 1, 2 or 3, and maps to the matching RingtoneManager
     * type. A denial or empty result sets nothing. The pending request is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneSetting(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneSetting(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneSetting(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. After an expansion the playlist is
        // rebuilt. After a save it is reloaded if older than 24 hours.
        if (playlistExpandable) {
            AdHelper.refresh();

            // readStatus gives the manager's last recorded outcome; any other status leaves the
            // playlist as it is.
            PlaylistStatus status = Audio421148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(Audio421148_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state and refresh flags that onCreate reads back. The playlist itself
     * is not saved here; it is rebuilt or reloaded on creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise
        // TrackInfoScrollY isn't written, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, checking each field so repeated
     * starts don't bind or register twice. bindPlaybackUi at the end shows the no-track state
     * until playlistConnection connects and calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // START action with player type 0. BIND_AUTO_CREATE creates the service if it
                // isn't running.
                Intent intent = new Intent("com.mivorio.ringtonegamehago.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.ringtonegamehago.extra.PLAYER_TYPE", 0);
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.ringtonegamehago.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService, delivered through LocalBroadcastManager
            // within this process.
            IntentFilter filter = new IntentFilter("com.mivorio.ringtonegamehago.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.ringtonegamehago.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.ringtonegamehago.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.ringtonegamehago.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.ringtonegamehago.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.ringtonegamehago.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.ringtonegamehago.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results, plus the cache service's LOADED broadcast, which restarts
            // the cache sync.
            IntentFilter filter = new IntentFilter("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.ERROR");
            filter.addAction("com.mivorio.ringtonegamehago.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio421148_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart bound the cache service, whether or not it has connected since.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so that after a restart bindPlaybackUi and setTrackTitle look these views up
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reports the parent as reachable only when themeChecker matches the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsThenSet. If access was granted, the pending request moves on to the
     * storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingType, pendingTrackIndex);
                    }
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M), so earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * held, the sound is set at once. If not, the system request is made, after a rationale dialog
     * when the system says one should be shown, and onRequestPermissionsResult finishes with the
     * pending fields.
     */
    private void requestStoragePermissionThenSet(int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int option) {
                                switch (option) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio421148.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // Permission already held: types 1 to 3 map to ringtone, notification and alarm, and
            // any other type sets nothing. The pending fields are cleared either way.
            switch (type) {
                case 1:
                    startRingtoneSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneSetting(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when write-settings access is missing. After the rationale, OK opens the system
     * screen for this package with request code 50 and onActivityResult continues; cancel or back
     * clears the pending request.
     */
    private void requestWriteSettingsThenSet(int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.ringtonegamehago"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio421148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 means there is no swatch color, so the controls keep their background.
     * The foreground color, possibly -1, goes to applyThemeColors, where -1 means derive the tint
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the bound AudioService. On connect it reads the service from the binder and
     * refreshes the controls. It then reconciles the two playlist objects, starts any auto-play
     * and redraws the mode icons.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio421148.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio421148.this.serviceBound = true;
            Audio421148.this.bindPlaybackUi();
            // A paused track of this playlist starts the blinking time display again after
            // reconnecting.
            if ((Audio421148.this.audioService != null) &&
                    (Audio421148.this.isPlayingCurrentPlaylist()) &&
                    (Audio421148.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                Audio421148.this.startBlinking();
            }

            if (Audio421148.this.playlist != null) {
                if (Audio421148.this.audioService != null) {
                    Playlist serviceList = Audio421148.this.audioService.getPlaylist();
                    // When the service already holds a non-empty list that is the same playlist,
                    // that object is adopted here and in the adapter, so both sides share its
                    // current index and state. An empty or missing service list is replaced by
                    // this one.
                    if ((serviceList != null) && (serviceList.size() != 0)) {
                        if (Audio421148.this.playlist.isSamePlaylist(serviceList)) {
                            Audio421148.this.playlist = serviceList;
                            Audio421148.this.audioService.startPosition = 0;
                            Audio421148.this.audioService.setResumeOnStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio421148.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        Audio421148.this.audioService.setPlaylist(Audio421148.this.playlist);
                        Audio421148.this.audioService.startPosition = 0;
                        Audio421148.this.audioService.setResumeOnStart(false);
                    }
                    // Auto-play runs here when the service connects after the playlist exists;
                    // refreshAdapter covers the opposite order.
                    if (Audio421148.this.autoPlayTrack >= 0) {
                        Audio421148.this.playTrackAt(Audio421148.this.autoPlayTrack);
                        Audio421148.this.autoPlayTrack = -1;
                        Audio421148.this.autoPlayPending = false;
                    } else if (Audio421148.this.autoPlayPending) {
                        Audio421148.this.playTrackAt(0);
                        Audio421148.this.autoPlayPending = false;
                    }
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio421148.this.serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService and makes audio_cache.dat its selected cache map. It
     * then starts a merge of Audio421148_cache.dat into that map and runs a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio421148.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio421148.this.cacheServiceBound = true;

            String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
            AudioCacheService cacheService = Audio421148.this.audioCacheService;
            if (DEFAULT_CACHE_FILENAME.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // When a different map is current, it is stored in the static map table and
                    // saved under its own name before switching, so its entries are kept.
                    if (!DEFAULT_CACHE_FILENAME.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            AudioCacheService.putCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache(DEFAULT_CACHE_FILENAME, false);
                        } else {
                            cacheService.selectCache(DEFAULT_CACHE_FILENAME, true);
                        }
                    }
                } else {
                    cacheService.selectCache(DEFAULT_CACHE_FILENAME, false);
                }
            }

            String PROD_CACHE_FILENAME = "Audio421148_cache.dat";
            // The merge starts only when this file isn't marked not found and isn't already the
            // selected map. It is sent to AudioCacheLoader with MERGE_AND_DELETE set.
            if (PROD_CACHE_FILENAME.length() > 0 &&
                    !AudioCacheService.isMarkedNotFound(cacheService, PROD_CACHE_FILENAME) &&
                    !PROD_CACHE_FILENAME.equals(cacheService.currentFilename)) {
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.mivorio.ringtonegamehago.extra.FILENAME", PROD_CACHE_FILENAME);
                mergeIntent.putExtra("com.mivorio.ringtonegamehago.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mergeIntent);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and cacheSwitcher are reset here; audioCacheService itself is
            // cleared in onStop.
            Audio421148.this.cacheServiceBound = false;
            Audio421148.this.cacheSwitcher = null;
        }
    };

    /**
     * Checks the playlist's cache flags against the files. It runs again whenever the playlist or
     * the cache map arrives, and an earlier run still in flight is cancelled.
     */
    private void startCacheSync() {
        // A cancelled earlier run stops at its next row and never posts its result, so only the
        // newest run can redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each run flips the current-time text between visible and invisible. startBlinking and
     * stopBlinking post and remove it through the DelayedBlinker's handler.
     */
    private DelayedBlinker trackBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public void run() {
            if (Audio421148.this.currentTimeText != null) {
                if (Audio421148.this.titleVisible) {
                    Audio421148.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio421148.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio421148.this.titleVisible = (!Audio421148.this.titleVisible);
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text. It posts itself again after
     * 1000 ms only while the service is playing, so the updates stop on their own once playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio421148.this.audioService != null) {
                if (Audio421148.this.seekBar != null) {
                    int curPos = Audio421148.this.audioService.getCurrentPosition();
                    if (curPos != -1) {
                        Audio421148.this.seekBar.setProgress(curPos);
                        String posText = TimeFormatter.format(curPos);
                        Audio421148.this.setCurrentTimeText(posText);
                    } else {
                        Audio421148.this.seekBar.setProgress(curPos);
                        Audio421148.this.setCurrentTimeText("0:00");
                    }
                    if (Audio421148.this.audioService.isPlaying()) {
                        Audio421148.this.seekBar.postDelayed(Audio421148.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's per-track records with the files on storage and with the
     * player state, off the main thread. It returns whether any record changed, and onPostExecute
     * redraws the list only in that case. The activity field must be set before execute, as
     * startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio421148 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Storage mounted read-only still counts as available, since the file check only
                // needs the files to exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    // The playing item counts only when the service holds this playlist; otherwise
                    // AudioItem.empty() stands in, so no row matches.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (samePlaylist)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so a newer sync can stop this one
                    // partway through.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlayingItem = false;
                        // URIs are compared after normalizeUri and ignoring case, so two spellings
                        // of the same address match.
                        if ((playingItem != null) && (item.uri != null) && (playingItem.uri != null))
                            isPlayingItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // If the cached flag is set but the file is gone or storage is
                            // unavailable, the flag is cleared. If the status is DOWNLOADED with
                            // the flag unset, the flag is set when the file exists; otherwise the
                            // status drops to NONE.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // A queued download is restarted only with a network connection. A
                            // PLAYING or STREAMING status left on a row the service isn't playing
                            // is reset to STOPPED.
                            if (connected && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!samePlaylist || !isPlayingItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row gets STREAMING or PLAYING while playing and
                        // PAUSED while paused. A stopped service leaves the row's status alone.
                        if (samePlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and player statuses
                    // stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCacheFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn when the run was cancelled or nothing changed.
            Boolean statusChange = (Boolean) result;
            if ((!isCancelled()) &&
                    (statusChange.booleanValue())) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control updates. Broadcasts are ignored unless the
     * service holds this playlist, so playback of another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.ringtonegamehago.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateName = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.STATE");
                intent.getIntExtra("com.mivorio.ringtonegamehago.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
                switch (currentState) {
                    case Playing:
                        bindPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets the position and time, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Preparing shows the pause button already and resets the position for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.ringtonegamehago.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.ringtonegamehago.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.ringtonegamehago.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.ringtonegamehago.broadcast.TRACK_CHANGED".equals(actionName)) {
            } else if ("com.mivorio.ringtonegamehago.broadcast.ERROR".equals(actionName)) {
                String errorMsg = intent.getStringExtra("com.mivorio.ringtonegamehago.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
     * one, takes the stored shuffle and repeat modes, is handed to the service and is redrawn. A
     * failed load triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is updated only when it holds
                // no list or the same playlist as the old one, so playback of a different playlist
                // is left alone.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio421148_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindPlaybackUi();
                    // Cache statuses are synced again against the new list's rows.
                    startCacheSync();
                    // A paused track of this playlist restarts the blinking display after the
                    // swap.
                    if ((audioService != null) &&
                            (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to building the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio421148_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindPlaybackUi();
                    startCacheSync();
                }
                // Hides the refresh indicator even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.ringtonegamehago.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache map arrives apart from the playlist; whichever comes last syncs both.
                startCacheSync();
            } else if (!"com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here, closing the refresh indicator. Load and
                // save errors leave the screen as it is.
                String status = intent.getStringExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.ringtonegamehago.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.ringtonegamehago.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores null and empty text. The single Toast is created on first use and reused afterwards.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, and keeps both on the
     * same shuffle order. It then updates the icon, stores PLAYLIST_MODE and shows toastMessage
     * when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        boolean useListCopy;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SEQUENTIAL only changes the mode; the existing shuffle order is
                // kept.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                useListCopy = false;

                // The service list copies this list's order when their item counts match or the
                // service list has no items, so both play in the same order. For example, 10 and
                // 10 items copy the order, while 10 and 12 make the service shuffle on its own.
                if (playlist != null) {
                    if ((playlist.shuffleOrder != null) &&
                            ((servicePlaylist.items == null) ||
                                    (servicePlaylist.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        useListCopy = true;
                    }
                }

                if (!useListCopy) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null)
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
    }

    /**
     * A shuffle-on icon is tinted primaryColor and a shuffle-off icon secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case SHUFFLE:
                    iconColor = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, then updates the icon, stores
     * REPEAT_MODE and shows toastMessage when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending tinted
     * primaryColor. OFF shows the plain icon in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int iconColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat modes live in this named private file. Scroll position and current track
     * go to getPreferences(MODE_PRIVATE) instead, which is per-activity.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.ringtonegamehago.AudioActivity", MODE_PRIVATE);
    }

    /**
     * ringtoneType must be a RingtoneManager TYPE_ constant. getRingtoneTypeName throws on other
     * values. Writing requires storage mounted read-write (MEDIA_MOUNTED), which is stricter than
     * the read check in CacheSyncTask.
     */
    private void startRingtoneSetting(int index, int ringtoneType) {
        // The checks below each end in a toast: no playlist, an invalid row, a live stream, or a
        // ringtone on a device without telephony.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // The message names the sound type through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the type go to SetRingtoneService,
                        // whose replies arrive as RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.ringtonegamehago.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.ringtonegamehago.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.ringtonegamehago.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String typeString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, typeString, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the text in statusText even when the view isn't found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Pause shows only while playing and while the service holds this playlist. In every other
     * case play shows, so playback of a different playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean swap = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (swap) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (swap) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the track that the service is currently on selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no list, newPlaylist is handed over directly without
            // reselecting a track.
            if (servicePlaylist != null) {
                Playlist.init();
                // Compares the current playlist field with the service's list. The same object, or
                // equal name, id, title, folder, modes, source, activity class, items and shuffle
                // order, counts as a match and skips reselection.
                Playlist thisList = playlist;
                boolean listsMatch = true;
                if (thisList != servicePlaylist) {
                    if (thisList instanceof Playlist) {
                        listsMatch = ObjectUtils.equal(servicePlaylist.name, thisList.name) &&
                                ObjectUtils.equal(servicePlaylist.id, thisList.id) &&
                                ObjectUtils.equal(servicePlaylist.title, thisList.title) &&
                                ObjectUtils.equal(servicePlaylist.folder, thisList.folder) &&
                                ObjectUtils.equal(servicePlaylist.shuffleMode, thisList.shuffleMode) &&
                                ObjectUtils.equal(servicePlaylist.source, thisList.source) &&
                                ObjectUtils.equal(servicePlaylist.repeatMode, thisList.repeatMode) &&
                                ObjectUtils.equal(servicePlaylist.activityClassName, thisList.activityClassName) &&
                                ObjectUtils.equal(servicePlaylist.items, thisList.items) &&
                                ObjectUtils.equal(servicePlaylist.shuffleOrder, thisList.shuffleOrder);
                    } else {
                        listsMatch = false;
                    }
                }
                if (!listsMatch) {
                    // When the service holds a different playlist, that list is left in place and
                    // newPlaylist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it points at the service's current item.
                    // Otherwise that item is looked up in newPlaylist by equals, then by URI
                    // ignoring case: an item at row 2 of the service list and row 5 of the new
                    // list selects 5.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which savePlaybackState
                // later writes out.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Live values are shown only
     * when the service holds this playlist; otherwise everything resets to no_track and 0:00.
     */
    private void bindPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is set or
                    // the title is the no_track placeholder, so an error message shown earlier
                    // stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTime = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int totalTimeMs = audioService.getDuration();
                    if (totalTimeMs != -1) {
                        totalTime = TimeFormatter.format(totalTimeMs);
                    }
                    setTotalTimeText(totalTime);

                    // Starts the once-a-second position updates, which positionUpdater keeps
                    // reposting while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener updatePositionListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, since progress set by code also fires this
                        // callback with fromUser false. The time text updates even when the
                        // service plays another list, but no seek happens then.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                String timeText = TimeFormatter.format(position);

                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
                seekBar.setOnSeekBarChangeListener(updatePositionListener);
                // Buttons follow the service state, with updatePlayPauseButtons again requiring
                // this playlist.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to build this playlist from the resource arrays. A skeleton
     * playlist holding path, modes and activity class is passed through the manager's static
     * setter, and the array ids travel as extras. The manager saves to Audio421148_playlist.json
     * afterwards, and PLAYLIST_EXPANDED then arrives at PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio421148_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio421148/playlist_852087_495624_421148";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist listToExpand = builder.build();
        Audio421148_PlaylistManager.setLoadedPlaylist(listToExpand);
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421148_track_files);
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421148_track_titles);
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421148_track_descriptions);
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421148_track_types);
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.FILENAME", "Audio421148_playlist.json");

        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();

    }

    /**
     * The playlist travels through the manager's static setter, not in the intent, so it is set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.action.SAVE", null, this, Audio421148_PlaylistManager.class);
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.FILENAME", "Audio421148_playlist.json");
        Audio421148_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a load of the saved playlist with maxAge as the staleness limit in milliseconds.
     * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand from resources.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.action.LOAD", null, this, Audio421148_PlaylistManager.class);
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.FILENAME", "Audio421148_playlist.json");
        intent.putExtra("com.mivorio.ringtonegamehago.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A phone type of NONE counts as no telephony. That hides the ringtone menu entry and makes
     * startRingtoneSetting refuse the ringtone type.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            // If no TelephonyManager is available, telephony is assumed present.
            telephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephony;
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. A color of -1 means primary is
     * derived as the contrast of the toolbar theme's color. Secondary is a muted mix of the
     * toolbar theme color and primary, or equals primary when the theme attribute resolves to 0.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int activityTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (activityTheme != 0) {
                int themePrimaryColor = ThemeAttrs.themeColor(this, activityTheme);
                color = ThemeAttrs.contrastColor(themePrimaryColor);
                this.primaryColor = color;
            }
        } else
            this.primaryColor = color;

        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            color = ThemeAttrs.themeColor(this, toolbarTheme);
            this.secondaryColor = ThemeAttrs.mutedColor(color, this.primaryColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.primaryColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.primaryColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        // Indicators start in secondaryColor; updateShuffleIcon and updateRepeatIcon switch an
        // active mode to primaryColor.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.primaryColor);
    }

    /**
     * Posts the blink runnable once, after the blinker's interval. The running flag keeps repeated
     * Paused broadcasts from posting it again.
     */
    private void startBlinking() {
        if (trackBlinker != null) {
            DelayedBlinker blinker = trackBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes pending blink runs and leaves the time text visible. It does nothing until
     * currentTimeText has been looked up, and before that no blink can have hidden the text.
     */
    private void stopBlinking() {
        if ((trackBlinker != null) && (currentTimeText != null)) {
            DelayedBlinker blinker = trackBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator. With no item yet,
     * refreshInProgress records the request for onCreateOptionsMenu; with an item it becomes
     * false, because the indicator is already showing.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null)
            MenuItemCompat.expandActionView(this.refreshItem);
        this.refreshInProgress = (this.refreshItem == null);
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        this.refreshInProgress = false;
    }

    /**
     * Shows the current playlist. It creates the adapter on first use or swaps its list, scrolls
     * to the saved listIndex, and starts any pending auto-play once the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState, in onPause and before refreshes, and reads as
        // 0 when it was never stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts when the service is stopped, or paused on another playlist. A
                // playing service, or one paused on this list, is left alone, and autoPlayTrack is
                // cleared in every case.
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()) {
                        playTrackAt(autoPlayTrack);
                    } else if (audioService.isPaused() && !sameList) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused() && !sameList) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing is pending, and autoPlayPending is already false.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row and, when the service is present and the adapter has an item there, sends
     * the play intent for that row. The item is read from the adapter's playlist, which
     * playlistConnection may have swapped to the service's object.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeOnStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.ringtonegamehago.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Makes setTrackTitle look the view up again.
                trackTitleView = null;
                // If the binding was lost, the play intent is reused to bind again; otherwise the
                // controls refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the list scroll position, player state and current track in per-activity preferences;
     * refreshAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // No fully visible row is stored as 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from getAudioPrefs, or SEQUENTIAL when it is unset. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A null URL counts as not different, so the caller shows empty metadata instead of fetching.
     */
    private boolean isDifferentFromLast(String url) {
        boolean different = false;
        if (url != null) {
            if (!url.equals(lastHtml)) {
                different = true;
            }
        }
        return different;
    }

    /**
     * Finishes a stream info fetch. It clears the pending fetch at once, then on the handler's
     * thread removes the progress dialog, fills the info fields and shows dialog 2. Artist, album
     * and year are always emptied for streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastData = "";
                    // The shared empty() instance means nothing was fetched. Otherwise the song
                    // title goes two line breaks below the item title, and the status line plus
                    // the listener, peak, maximum and bitrate lines form the stream block.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.songTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + metadata.songTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero streamStatus counts as online.
                        if (metadata.streamStatus != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(separator).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(separator).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(separator).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(separator).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastData = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastData;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose status page gave no figures is not fetched again.
                    if (shoutcastData.length() == 0) {
                        lastHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the row as its item id and the action
     * as its group id, which onContextItemSelected decodes. An invalid row gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony; the notification and alarm entries
                // don't.
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                if (audioItem != null) {
                    addCacheItems(contextMenu, position, audioItem);
                }
            }
        }
    }

    /**
     * Adds the cache and playback actions (groups 11 to 19) that onContextItemSelected would carry
     * out on this row.
     */
    private void addCacheItems(ContextMenu contextMenu, int position, AudioItem audioItem) {
        // Without the cache service every row counts as status NONE and not cached. Download
        // entries can still appear then, while cancel and delete can't.
        CacheItem.Status status = audioCacheService != null ? audioCacheService.cacheMap.getStatus(audioItem.uri) : CacheItem.Status.NONE;
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        boolean cached = audioCacheService != null && audioCacheService.hasCachedFile(audioItem.uri);
        if (audioItem.isCacheable() && !audioItem.type.isLiveStream() && !cached && !downloading) {
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        // current is the same test groups 16 and 17 apply, so pause and stop appear only where
        // they would act.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind shows for the current track, or for any row when the cache service is there to
        // reset stored progress.
        if (audioService != null && (current || audioCacheService != null)) {
            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    /**
     * One listener handles both buttons. Callers tell them apart by the which argument:
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Back or a tap outside the dialog goes to onCancelListener rather than to the button
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

}
