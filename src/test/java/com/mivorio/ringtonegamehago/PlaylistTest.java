/*
 * Tests Playlist navigation on its own and the playlist manager service through its intents.
 * walk() runs next and previous over three tracks and prints each returned index plus the final
 * index. The manager tests send load, expand, save and cancel intents, let Host settle them, then
 * compare the stored status and the ordered broadcasts collected by listen(). The last test
 * relaunches the screen over an old or broken saved file and expects a fresh one.
 */
package com.mivorio.ringtonegamehago;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String ID = "Audio421148/playlist_852087_495624_421148";
    /**
     * M prefixes the manager's actions and broadcasts; X prefixes its extras.
     */
    private static final String M = "com.mivorio.ringtonegamehago.Audio421148.PlaylistManager.";
    private static final String X = "com.mivorio.ringtonegamehago.PlaylistManager.extra.";
    private final List<String> heard = new ArrayList<>();
    private Host host;

    /**
     * Builds tracks a, b and c with the given repeat mode. Passing any order also turns shuffle on
     * and uses that order of indices.
     */
    private static Playlist three(Playlist.RepeatMode repeat, Integer... order) {
        Playlist p = new Playlist.PlaylistBuilder("A/list", "A")
                .addTracks(new String[]{"a", "b", "c"}, null, null, null).build();
        p.repeatMode = repeat;
        if (order.length > 0) {
            p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            p.shuffleOrder = Arrays.asList(order);
        }
        return p;
    }

    /** From a current index, steps next (+), next at a track's end (e) or previous (-): what they return. */
    private static String walk(Playlist p, int from, String steps) {
        p.setCurrentIndex(from);
        StringBuilder got = new StringBuilder();
        for (char c : steps.toCharArray()) {
            got.append(c == '+' ? p.next(Playlist.PlaylistTrigger.MANUAL)
                    : c == 'e' ? p.next(Playlist.PlaylistTrigger.TRACK_END) : p.previous()).append(' ');
        }
        return got.toString().trim() + " @" + p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatAndShuffleOrder() {
        Playlist.RepeatMode off = Playlist.RepeatMode.OFF, one = Playlist.RepeatMode.ONE_TRACK,
                all = Playlist.RepeatMode.ALL_TRACKS;
        // From -1, three manual nexts give 0, 1 and 2. A track end at the last track with repeat
        // off returns -1, and the index stays at 2.
        assertEquals("0 1 2 -1 @2", walk(three(off), -1, "+++e"));
        assertEquals("-1 @0", walk(three(off), 0, "-"));
        // With repeat-all, an end at 2 wraps to 0, previous at 0 wraps to 2, and the next end
        // wraps back to 0.
        assertEquals("0 2 0 @0", walk(three(all), 2, "e-e"));
        // With repeat-one, a track end returns the same index, but manual next still wraps from 2
        // to 0 and previous goes back to 2.
        assertEquals("2 2 0 2 @2", walk(three(one), 2, "ee+-"));
        // With order 2, 0, 1 and repeat off, previous at 2 (first in the order) gives -1. Nexts
        // then give 0, 1, and -1 after the last entry, and previous from 1 gives 0.
        assertEquals("-1 0 1 -1 0 @0", walk(three(off, 2, 0, 1), 2, "-+++-"));
        // With repeat-all, previous at the first entry, 2, wraps to the last entry, 1, and then
        // steps back to 0.
        assertEquals("1 0 @0", walk(three(all, 2, 0, 1), 2, "--"));
        // With repeat-one, a manual next from 1, the last entry, wraps to 2, and a track end then
        // stays on 2.
        assertEquals("2 2 @2", walk(three(one, 2, 0, 1), 1, "+e"));
    }

    private void listen() {
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            f.addAction(M + "broadcast." + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Strips the prefix and "broadcast." (10 characters), giving for example
                // "PLAYLIST_SAVED", then appends the STATUS extra or null.
                heard.add(i.getAction().substring(M.length() + 10) + " " + i.getStringExtra(X + "STATUS"));
            }
        }, f);
    }

    private void send(String action, boolean save) {
        // When save is true, SAVE_AFTER_EXPANDING is set. The four array resources supply the
        // expansion's files, titles, descriptions and types.
        Intent i = new Intent(M + "action." + action, null, host.app, Audio421148_PlaylistManager.class)
                .putExtra(X + "FILENAME", ScreenTest.FILE).putExtra(X + "SAVE_AFTER_EXPANDING", save)
                .putExtra(X + "FILES_RES_ID", R.array.Audio421148_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio421148_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio421148_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio421148_track_types);
        host.app.startService(i);
    }

    private PlaylistStatus status() {
        return Audio421148_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void managerLoadsExpandsAndSavesThroughItsIntents() {
        host = new Host();
        listen();
        send("LOAD", false);
        host.settle();
        // With no saved file yet, LOAD reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        Audio421148_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(ID, "Game Ringtones").build());
        // Expanding with save set writes the file, which the later LOAD reads back as FRESH with
        // the bundled titles.
        send("EXPAND", true);
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        Audio421148_PlaylistManager.setLoadedPlaylist(null);
        send("LOAD", false);
        host.settle();
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist p = Audio421148_PlaylistManager.getLoadedPlaylist();
        assertEquals(ID, p.id);
        assertEquals("Audio421148", p.folder);
        assertEquals("High Tone", p.getItem(2).title);
        Audio421148_PlaylistManager.setLoadedPlaylist(null);
        // With no playlist loaded, SAVE ends in ERROR_SAVING.
        send("SAVE", false);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, "
                + "PLAYLIST_LOADED null, ERROR ERROR_SAVING]", heard.toString());
    }

    @Test
    public void cancelledExpansionBuildsAndSavesNothing() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ID, "T");
        // Cancelling before adding tracks makes build() return null.
        b.cancel();
        assertNull(b.addTracks(new String[]{"a"}, null, null, null).build());
        assertTrue(b.isCancelled());
        host = new Host();
        listen();
        Audio421148_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(ID, "Game Ringtones").build());
        // Both intents wait for settle(), which delivers them in order, so the cancel arrives
        // before the expansion. The only broadcast is then an error, and no file is written.
        send("CANCEL", false);
        send("EXPAND", true);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
        assertFalse(new File(host.app.getFilesDir(), ScreenTest.FILE).exists());
    }

    @Test
    public void staleOrUnreadableSavedFileIsReplacedByAnExpansion() throws Exception {
        host = new Host();
        ActivityController<Audio421148> c = host.launch();
        File f = new File(host.app.getFilesDir(), ScreenTest.FILE);
        for (int i = 0; i < 2; i++) {
            // The screen is torn down and settled, so its queued work finishes before the file is
            // changed.
            c.pause().stop().destroy();
            host.settle();
            if (i == 0) {
                // The first pass makes the saved file 25 hours old (90,000,000 ms) and renames the
                // first track. The second pass truncates the JSON. Either way a relaunch expands
                // again, so row 0 is Low Tone and the timestamp is under a minute old.
                ScreenTest.edit(host.app, 25 * 3600 * 1000L, "Old Tone", "tone_low.ogg");
            } else {
                Files.write(f.toPath(), "{\"timestamp\":".getBytes("UTF-8"));
            }
            c = host.launch();
            assertEquals("Low Tone", ScreenTest.row(c.get(), 0));
            long age = System.currentTimeMillis() - new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getLong("timestamp");
            assertTrue(age >= 0 && age < 60000);
        }
        c.pause().stop().destroy();
    }
}
