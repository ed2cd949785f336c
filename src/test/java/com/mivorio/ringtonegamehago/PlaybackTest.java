/*
 * Drives the launched screen and AudioService together. Each test creates a Host, launches the
 * screen, acts by tapping rows, clicking views or sending service intents, and then settles or
 * advances time before asserting. The assertions read both the service (state, current item,
 * position) and the screen's views, so they check that the two agree. Tracks last TRACK_MILLIS
 * unless a test installs another provider, which makes track ends land at known times under
 * advance().
 */
package com.mivorio.ringtonegamehago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playing the playlist through the screen and AudioService's intents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
    /**
     * Prefix from which these tests build the service's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.ringtonegamehago.";
    private Host host;
    private Audio421148 screen;
    private AudioService audio;

    /**
     * The service is the instance Host bound at construction, so it is read after the screen has
     * bound it.
     */
    private void launch() throws Exception {
        host = new Host();
        screen = host.launch().get();
        audio = host.audio.get();
    }

    /**
     * The row is a child position among the laid-out views, not an adapter position.
     */
    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SeekBar bar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    /**
     * Returns null when the service has no track, so an assertion can tell that case apart from a
     * title.
     */
    private String current() {
        return audio.hasTrack() ? audio.getCurrentItem().title : null;
    }

    private void send(String action, Intent intent) {
        // startService only records the intent; settle() delivers it to the service.
        host.app.startService(intent.setAction(P + "audio.action." + action).setClass(host.app, AudioService.class));
        host.settle();
    }

    @Test
    public void tapOnRowPlaysItAndTheControlsFollow() throws Exception {
        launch();
        // 3,725,000 ms is 62 min 5 s, which the total label shows in the hour form 1:02:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Mid Tone", text(R.id.track_title));
        assertEquals("1:02:05", text(R.id.time_total));
        assertEquals(3725000, bar().getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 1100 ms is eleven 100 ms steps. The label shows whole seconds, 0:01, and the progress is
        // at least 1000.
        host.advance(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar().getProgress() >= 1000);
    }

    @Test
    public void remoteTrackPlaysItsCachedCopyElseStreams() throws Exception {
        launch();
        // This is the service's live list. Indices 3 and 4 show that three tracks were already
        // there.
        List<AudioItem> items = audio.getPlaylist().items;
        for (String name : new String[] {"cached", "streamed"}) {
            AudioItem item = new AudioItem();
            item.title = name;
            item.uri = "http://tracks.invalid/" + name + ".ogg";
            items.add(item);
        }
        // An empty file plus a map entry with the cached flag set makes item 3 count as cached.
        // Item 4 has no entry, so it streams.
        File file = new File(AudioCacheMap.getDirectory(), "cached.ogg");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        AudioCacheMap map = host.cache.get().cacheMap;
        map.setPath(items.get(3).uri, file.getPath());
        map.setCacheFlag(items.get(3).uri, true);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        host.settle();
        tap(3);
        assertEquals("cached", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        tap(4);
        assertEquals("streamed", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesStopResets() throws Exception {
        launch();
        tap(0);
        host.advance(1000);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int pausedAt = audio.getCurrentPosition();
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility(), changes = 0;
        // Six 300 ms steps span 1.8 s. At least two visibility flips show that the time label
        // blinks while paused, and the position must not move.
        for (int n = 0; n < 6; n++) {
            host.advance(300);
            changes += time.getVisibility() != shown ? 1 : 0;
            shown = time.getVisibility();
        }
        assertTrue(changes >= 2);
        assertEquals(pausedAt, audio.getCurrentPosition());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(audio.getCurrentPosition() >= pausedAt);
        // Resuming keeps the same track.
        assertEquals("Low Tone", current());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertFalse(audio.hasTrack());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar().getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(2);
        assertTrue(audio.isPlaying());
        // The toolbar menu item with the stop id is passed straight to onOptionsItemSelected.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
        host.settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void previousAndNextMoveTracksInTheService() throws Exception {
        launch();
        tap(0);
        click(R.id.next);
        assertEquals("Mid Tone", current());
        assertEquals("Mid Tone", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        click(R.id.prev);
        // The second previous at the first row leaves Low Tone playing.
        click(R.id.prev);
        assertEquals("Low Tone", current());
        assertTrue(audio.isPlaying());
        click(R.id.pause);
        // Next while paused changes the track but keeps the paused state.
        click(R.id.next);
        assertEquals("Mid Tone", current());
        assertTrue(audio.isPaused());
    }

    @Test
    public void trackEndGoesOnByRepeatAndShuffle() throws Exception {
        launch();
        tap(1);
        // Each track lasts 2000 ms, so 2100 ms passes one end. From Mid Tone playback moves to
        // High Tone, and the end of High Tone, the last row, stops with no track.
        host.advance(2100);
        assertEquals("High Tone", current());
        host.advance(2100);
        assertTrue(audio.isStopped());
        assertFalse(audio.hasTrack());
        // One click makes the end of Mid Tone replay Mid Tone. The second click makes the end of
        // High Tone wrap to Low Tone.
        click(R.id.indicator_repeat);
        tap(1);
        host.advance(2100);
        assertEquals("Mid Tone", current());
        assertTrue(audio.isPlaying());
        click(R.id.indicator_repeat);
        tap(2);
        host.advance(2100);
        assertEquals("Low Tone", current());
        click(R.id.indicator_shuffle);
        // A fixed order of 2, 1, 0 makes ends predictable. From row 1 the next entry is 0 (Low
        // Tone), and after the last entry repeat-all wraps to 2 (High Tone).
        audio.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 1, 0));
        tap(1);
        host.advance(2100);
        assertEquals("Low Tone", current());
        host.advance(2100);
        assertEquals("High Tone", current());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch();
        tap(0);
        click(R.id.pause);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar()).getOnSeekBarChangeListener();
        // A drag by the user (fromUser true) to 1500 seeks the service and shows 0:01. A
        // programmatic change (false) is ignored.
        drag.onProgressChanged(bar(), 1500, true);
        host.settle();
        assertEquals(1500, audio.getCurrentPosition());
        assertEquals(1500, bar().getProgress());
        assertEquals("0:01", text(R.id.time_current));
        drag.onProgressChanged(bar(), 200, false);
        host.settle();
        assertEquals(1500, audio.getCurrentPosition());
        click(R.id.play);
        // From 1500 ms, 700 ms passes the 2000 ms end, so the next row plays.
        host.advance(700);
        assertEquals("Mid Tone", current());
    }

    @Test
    public void intentsDriveTheServiceAndItsBroadcasts() throws Exception {
        launch();
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // Records the state extra, otherwise the text extra, otherwise "track" for a track
                // change that carries neither.
                got.add(state != null ? state : text != null ? text : "track");
            }
        }, filter);
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 1));
        send("NEXT", new Intent());
        send("PREVIOUS", new Intent());
        send("PAUSE", new Intent());
        assertEquals("Mid Tone", current());
        send("STOP", new Intent());
        // Each track change yields "track", Preparing, the title and Playing. Pause and stop add
        // their states, and stop ends with the text No track.
        assertEquals(Arrays.asList("track", "Preparing", "Mid Tone", "Playing", "track", "Preparing", "High Tone",
                "Playing", "track", "Preparing", "Mid Tone", "Playing", "Paused", "Stopped", "No track"), got);
    }

    @Test
    public void playFromAFinishedDownloadLoadsThePlaylistFirst() throws Exception {
        launch();
        String id = audio.getPlaylist().id;
        // With the playlist cleared, the PLAY intent carries the playlist id, a title and a
        // PendingIntent for the manager's load intent.
        audio.setPlaylist(null);
        Intent load = Audio421148_PlaylistManager.createLoadIntent(host.app, "Audio421148_playlist.json");
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.TITLE", "High Tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0)));
        assertEquals(id, audio.getPlaylist().id);
        assertEquals("High Tone", current());
        assertTrue(audio.isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        launch();
        // A file that cannot be opened leaves the service stopped and puts the error in the title.
        audio.getPlaylist().items.get(0).uri = "missing.ogg";
        tap(0);
        assertTrue(audio.isStopped());
        assertTrue(text(R.id.track_title).startsWith("Cannot open Low Tone: "));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // The error is scheduled at 500 ms, so advancing 600 ms reaches it. Its codes appear
            // in the message exactly as given.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        tap(1);
        host.advance(600);
        assertTrue(audio.isStopped());
        assertEquals("Cannot play Mid Tone (media error 1, -1004)", text(R.id.track_title));
    }
}
