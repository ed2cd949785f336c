/*
 * Drives the playlist screen under Robolectric through its buttons, options menu and row context
 * menus. It checks the rows, the bold selection, toasts, saved preferences and share intents that
 * result. setUp gives each test a fresh screen from Host, and tearDown takes that screen through
 * pause, stop and destroy. Helpers that act on the screen call host.settle() afterwards, so
 * assertions see the finished result. relaunch and edit rewrite the saved playlist file between
 * launches to show that the screen loads from it.
 */
package com.mivorio.ringtonegamehago;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenTest {
    /**
     * Name of the saved playlist JSON in the app's files directory, read and rewritten by edit.
     */
    static final String FILE = "Audio421148_playlist.json";
    private Host host;
    /**
     * Both relaunch and recreate replace this controller, so s must be fetched from it again
     * afterwards.
     */
    private ActivityController<Audio421148> c;
    private Audio421148 s;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        c = host.launch();
        s = c.get();
    }

    @After
    public void tearDown() {
        // Takes the screen through its teardown lifecycle; relaunch does the same before launching
        // again.
        c.pause().stop().destroy();
    }

    /** Rewrites the saved playlist: its age, and the first track's title and uri. */
    static void edit(Context app, long age, String title, String uri) throws Exception {
        File f = new File(app.getFilesDir(), FILE);
        JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // The timestamp becomes now minus age, so an age of 0 makes the file look freshly saved.
        o.put("timestamp", System.currentTimeMillis() - age);
        // Only item 0 of playlist.items changes; the other rows keep their values, which the first
        // test checks on row 1.
        o.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", title).put("uri", uri);
        Files.write(f.toPath(), o.toString().getBytes("UTF-8"));
    }

    /**
     * The row view itself is cast to TextView, and i indexes the list's laid-out children.
     */
    static String row(Audio421148 s, int i) {
        return ((TextView) ((RecyclerView) s.findViewById(R.id.recycler)).getChildAt(i)).getText().toString();
    }

    /** The position of the list's selected (bold) row, or -1. */
    private int selected() {
        RecyclerView rv = (RecyclerView) s.findViewById(R.id.recycler);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // A bold typeface marks the selection; the first bold row found is returned.
            if (((TextView) rv.getChildAt(i)).getTypefaceStyle() == Typeface.BOLD) return i;
        }
        return -1;
    }

    private void click(int id) {
        s.findViewById(id).performClick();
        // Settles after each click, so tests assert on the click's result and not on work still
        // pending.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private MenuItem item(int id) {
        return shadowOf(s).getOptionsMenu().findItem(id);
    }

    private void select(int id) {
        s.onOptionsItemSelected(item(id));
        // Preparing the menu again after the selection refreshes the checked states that tests
        // then read through item(id).
        s.onPrepareOptionsMenu(shadowOf(s).getOptionsMenu());
        host.settle();
    }

    private void contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(s);
        ((RecyclerView) s.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Selects every item whose group matches. The share checks use group 4 and the info
            // dialog checks use group 6.
            if (menu.getItem(i).getGroupId() == group) s.onContextItemSelected(menu.getItem(i));
        }
        host.settle();
    }

    private ColorFilter shuffleTint() {
        // Tests compare this filter before and after toggling, never against a fixed color.
        return ((ImageView) s.findViewById(R.id.indicator_shuffle)).getColorFilter();
    }

    private SharedPreferences prefs() {
        // Preferences file where the screen stores PLAYLIST_MODE and REPEAT_MODE.
        return s.getSharedPreferences("com.mivorio.ringtonegamehago.AudioActivity", 0);
    }

    /** Another playlist in the service, so the buttons move this list's selection. */
    private void serviceOnOtherList() {
        host.audio.get().setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").build());
    }

    private void relaunch(long age, String title, String uri) throws Exception {
        c.pause().stop().destroy();
        // Settling between destroy and edit lets the old screen's pending work finish before the
        // file is rewritten.
        host.settle();
        edit(host.app, age, title, uri);
        s = (c = host.launch()).get();
    }

    private String shared() {
        // Consumes the next started intent, so a test that shares twice reads the two intents in
        // order.
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        return i.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheBundledTracksExpandedThenLoadedFromTheSavedFile() throws Exception {
        assertEquals("Game Ringtones", s.getSupportActionBar().getTitle());
        // The first launch shows the three bundled tones, no current track and one view in the ad
        // area, and the manager reports SAVED.
        assertEquals(3, ((RecyclerView) s.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Low Tone", row(s, 0));
        assertEquals("Mid Tone", row(s, 1));
        assertEquals("High Tone", row(s, 2));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(1, ((ViewGroup) s.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio421148_PlaylistManager.readStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        // With an age of 0 the edited file counts as current, so row 0 shows the new title while
        // row 1 stays Mid Tone.
        relaunch(0, "Saved Tone", "tone_low.ogg");
        assertEquals("Saved Tone", row(s, 0));
        assertEquals("Mid Tone", row(s, 1));
    }

    @Test
    public void previousAndNextMoveTheSelectionWhenTheServicePlaysAnotherList() {
        serviceOnOtherList();
        // With another list playing nothing is bold. next selects row 0, then climbs to row 2 and
        // stays there, and prev steps back from 2 to 1.
        assertEquals(-1, selected());
        click(R.id.next);
        assertEquals(0, selected());
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, selected());
        click(R.id.next);
        assertEquals(2, selected());
        click(R.id.prev);
        assertEquals(1, selected());
    }

    @Test
    public void shuffleButtonAndMenuToggleKeepAndOrderThePlaylist() {
        serviceOnOtherList();
        ColorFilter off = shuffleTint();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        ColorFilter on = shuffleTint();
        assertNotEquals(off, on);
        // Reads the adapter's playlist for its shuffle order, so each next is expected to select
        // shuffleOrder[0], [1] and [2] in turn.
        Playlist list = ((PlaylistAdapter) ((RecyclerView) s.findViewById(R.id.recycler)).getAdapter()).playlist;
        for (int i = 0; i < 3; i++) {
            click(R.id.next);
            assertEquals((int) list.shuffleOrder.get(i), selected());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffleTint());
        // The menu items set the mode too. After recreate the tint equals the earlier on tint,
        // because SHUFFLE is still saved.
        select(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertTrue(item(R.id.shuffle_mode_on).isChecked());
        c.recreate();
        // recreate replaces the activity, so s is fetched again.
        s = c.get();
        host.settle();
        assertEquals(on, shuffleTint());
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertTrue(item(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuSetsItsThreeModes() {
        // Each press advances the repeat mode through ONE_TRACK, ALL_TRACKS and OFF, with the
        // toast at the same index.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
        }
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            select(items[i]);
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertTrue(item(items[i]).isChecked());
        }
        select(R.id.repeat_mode_all);
        // With repeat all and nothing selected, prev lands on row 2, and next from row 2 wraps to
        // row 0.
        serviceOnOtherList();
        click(R.id.prev);
        assertEquals(2, selected());
        click(R.id.next);
        assertEquals(0, selected());
    }

    @Test
    public void shareSendsTheListeningToTextWithARemoteTracksUri() throws Exception {
        // The menu share with no track uses the playlist title; the context share on row 1 uses
        // that track's title.
        select(R.id.share);
        assertEquals("Listening to Game Ringtones", shared());
        contextItem(1, 4);
        assertEquals("Listening to Mid Tone", shared());
        // Once the first track has an https uri, both the menu share (after next selects row 0)
        // and the context share append that uri.
        relaunch(0, "Web Song", "https://example.com/web.mp3");
        serviceOnOtherList();
        click(R.id.next);
        select(R.id.share);
        assertEquals("Listening to Web Song https://example.com/web.mp3", shared());
        contextItem(0, 4);
        assertEquals("Listening to Web Song https://example.com/web.mp3", shared());
    }

    @Test
    public void refreshRebuildsThePlaylistWithProgressOnTheBar() throws Exception {
        relaunch(0, "Saved Tone", "tone_low.ogg");
        assertEquals("Saved Tone", row(s, 0));
        // The refresh item's action view stays expanded while the rebuild runs and collapses once
        // settled. The rebuilt list replaces the edited title with Low Tone.
        s.onOptionsItemSelected(item(R.id.refresh));
        assertTrue(item(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(item(R.id.refresh).isActionViewExpanded());
        assertEquals("Low Tone", row(s, 0));
    }

    @Test
    public void goToCurrentTrackToasts() {
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheInfoDialogStatusAndRefreshProgress() {
        ((RecyclerView) s.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        String status = text(R.id.track_title);
        assertNotEquals("No track", status);
        contextItem(1, 6);
        s.onOptionsItemSelected(item(R.id.refresh));
        // The manager has begun the expansion when the screen is recreated.
        host.app.getSharedPreferences("com.mivorio.ringtonegamehago.Audio421148.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // After recreation the screen shows refresh progress again. It collapses once settled, and
        // both the info dialog and the status survive.
        c.recreate();
        s = c.get();
        // Idles only the main looper, so the expanded refresh state can be seen before host.settle
        // lets the refresh finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(item(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(item(R.id.refresh).isActionViewExpanded());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Mid Tone", ((TextView) d.findViewById(R.id.title_text)).getText().toString());
        assertEquals("status after a recreation mid-refresh", status, text(R.id.track_title));
    }

    @Test
    public void restartReloadsTheSavedPlaylist() throws Exception {
        // The screen is stopped and restarted without being destroyed, and row 0 still shows the
        // edited title after resume.
        c.pause().stop();
        host.settle();
        edit(host.app, 0, "Saved Tone", "tone_low.ogg");
        c.restart().resume();
        host.settle();
        assertEquals("Saved Tone", row(s, 0));
    }
}
