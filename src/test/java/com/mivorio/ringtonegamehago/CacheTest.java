/*
 * Runs Audio421148 under Robolectric against a local HTTP server and drives the track context menu
 * the way a user would: long-press a row, then tap the item of a given group. Each test then
 * checks the cache service's state, the files in the cache folder and the saved map files. Several
 * tests simulate a process restart: quit destroys the screen and both services and clears the
 * static map registry, and a new Host starts everything again. tearDown first releases the held
 * slow response, so the server can stop without waiting out the 30-second hold.
 */
package com.mivorio.ringtonegamehago;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Caching remote tracks from the track menu, and the cache services behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CacheTest {
    /**
     * Package prefix shared by the cache service's action and extra names built in send.
     */
    private static final String X = "com.mivorio.ringtonegamehago.";
    /**
     * Filled in setUp with a repeating byte pattern, so a copy that drops, repeats or reorders a
     * block fails the byte comparison.
     */
    private final byte[] track = new byte[40000];
    /**
     * Holds the slow.mp3 response after its first 40,000 bytes until tearDown counts it down,
     * which keeps that download running while a test cancels it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String a, b, page, slow;
    private Host host;
    private ActivityController<Audio421148> controller;

    /** Serves a.mp3 and b.mp3 as audio, page.mp3 as text/html, and slow.mp3 holding back all but its first bytes. */
    @Before
    public void setUp() throws Exception {
        // Without a mounted state the external cache folder would be reported unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < track.length; i++)
            track[i] = (byte) (i % 251);
        // Port 0 asks for any free port; the real one is read back below to build the uris.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets the held slow.mp3 response wait without blocking requests for the
        // other tracks.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean held = path.contains("slow");
            ex.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // slow.mp3 announces 1 MiB but sends only the 40,000 track bytes until released, so
            // its download cannot complete while the test runs.
            ex.sendResponseHeaders(200, held ? 1 << 20 : track.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(track);
                out.flush();
                // If the 30-second wait times out, the rest is never written and the client sees a
                // short body.
                if (held && release.await(30, TimeUnit.SECONDS))
                    out.write(new byte[(1 << 20) - track.length]);
            } catch (Exception ignored) {
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        b = base + "b.mp3";
        page = base + "page.mp3";
        slow = base + "slow.mp3";
        StringBuilder items = new StringBuilder();
        // Builds one JSON item per uri, titled with the name after the base url, e.g. "a.mp3", in
        // the row order a, b, page, slow that the tests index 0 to 3.
        for (String uri : new String[] {a, b, page, slow})
            items.append(items.length() > 0 ? "," : "").append("{\"title\":\"").append(uri.substring(base.length())).append("\",\"uri\":\"").append(uri).append("\"}");
        host = new Host();
        try (FileOutputStream out = host.app.openFileOutput("Audio421148_playlist.json", 0)) {
            // Writes a playlist timestamped now into the screen's playlist file, so the launched
            // screen shows these four rows.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"Audio421148/playlist_852087_495624_421148\",\"items\":[" + items + "]}}").getBytes("UTF-8"));
        }
        // Static registry entries outlive a Host, so a map left by an earlier test would otherwise
        // be reused.
        clearRegistry();
    }

    @After
    public void tearDown() {
        // Must come before quit so the held response ends and server.stop does not wait on it.
        release.countDown();
        quit();
        server.stop(0);
    }

    @Test
    public void downloadStoresTheTrackAndTheCacheSurvivesARestart() throws Exception {
        launch();
        // Group 12 on row 0 starts a plain download; settle runs it to completion before the file
        // bytes are compared.
        assertTrue(pick(0, 12));
        host.settle();
        assertArrayEquals(track, Files.readAllBytes(new File(cache().getCachePath(a)).toPath()));
        assertTrue(cache().getItem(a).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(a).status);
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        restart();
        assertTrue(cache().getItem(a).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(a).status);
        Set<Integer> groups = offered(0);
        // After the restart the map is read back from audio_cache.dat, and a cached row offers
        // group 19 instead of the download groups 11 and 12.
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(11) || groups.contains(12));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopyWhenDone() throws Exception {
        launch();
        // Group 11 downloads row 1 and then plays it; the assertions below show playback uses the
        // local file, not the stream.
        assertTrue(pick(1, 11));
        host.settle();
        AudioService audio = host.audio.get();
        assertEquals(b, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertTrue(new File(cache().getCachePath(b)).exists());
    }

    @Test
    public void cancelAndARefusedTypeLeaveNoCopy() throws Exception {
        launch();
        // slow.mp3 is held, so its download is still running when group 13 cancels it on the next
        // line.
        assertTrue(pick(3, 12));
        assertTrue(pick(3, 13));
        // page.mp3 answers with text/html, which the download refuses, leaving the status at
        // ERROR.
        assertTrue(pick(2, 12));
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(slow).status);
        assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
        for (String uri : new String[] {slow, page}) {
            assertFalse(cache().hasCachedFile(uri));
            String path = cache().getCachePath(uri);
            // Neither the finished name nor the ".part" temporary file may remain after a cancel
            // or a refusal.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
        }
        Set<Integer> groups = offered(3);
        assertTrue(groups.contains(12));
        // Once cancelled, the row offers a new download again and no longer offers the cancel
        // item.
        assertFalse(groups.contains(13));
    }

    @Test
    public void deleteRemovesTheFileAndTheFlag() throws Exception {
        launch();
        assertTrue(pick(0, 12));
        host.settle();
        File copy = new File(cache().getCachePath(a));
        assertTrue(copy.exists());
        // mockStatic makes every NetworkUtils static method return its default, so any network
        // check reports none while the delete runs.
        try (MockedStatic<NetworkUtils> offline = mockStatic(NetworkUtils.class)) { // a local delete needs no network
            assertTrue(pick(0, 19));
            host.settle();
        }
        assertFalse(copy.exists());
        assertFalse(cache().hasCachedFile(a));
        assertFalse(offered(0).contains(19));
    }

    @Test
    public void playPauseStopAndRewindActOnTheServicesCurrentRow() throws Exception {
        launch();
        assertTrue(pick(0, 14));
        host.settle();
        AudioService audio = host.audio.get();
        assertTrue(audio.isPlaying());
        assertEquals(a, audio.getCurrentItem().uri);
        Set<Integer> other = offered(1);
        // Row 1 is not the track playing, so it is offered neither pause nor stop.
        assertFalse(other.contains(16) || other.contains(17));

        // One second of virtual time; the check allows playback to have moved at least half of
        // that.
        host.advance(1000);
        assertTrue(audio.getCurrentPosition() >= 500);
        assertTrue(pick(0, 18));
        host.settle();
        // Group 18 rewinds the current track, putting it back below the 500 ms mark.
        assertTrue(audio.getCurrentPosition() < 500);
        assertTrue(pick(0, 16));
        host.settle();
        assertTrue(audio.isPaused());
        assertTrue(pick(0, 17));
        host.settle();
        assertTrue(audio.isStopped());
        // A stopped track no longer offers stop.
        assertFalse(offered(0).contains(17));
    }

    @Test
    public void cacheSyncClearsTheFlagOfALostCopy() throws Exception {
        launch();
        assertTrue(pick(0, 12));
        assertTrue(pick(1, 12));
        host.settle();
        File copy = new File(cache().getCachePath(b));
        // The copy is deleted while the screen is stopped, so only the sync on restart can notice
        // it.
        controller.pause().stop();
        assertTrue(copy.delete());
        controller.restart().resume();
        host.settle();
        assertTrue(cache().hasCachedFile(a));
        assertFalse(cache().hasCachedFile(b));
        // With its flag cleared, row 1 offers the download again.
        assertTrue(offered(1).contains(12));

        assertTrue(pick(1, 12));
        host.settle();
        quit();
        assertTrue(copy.delete());
        host = new Host();
        // The second check covers a cold start, where the sync must not run before both the
        // playlist and the cache map are loaded.
        launch(); // afresh: the sync waits for both the playlist and the cache map
        assertTrue(cache().hasCachedFile(a));
        assertFalse(cache().hasCachedFile(b));
        assertTrue(offered(1).contains(12));
    }

    @Test
    public void perScreenCacheIsMergedOnceAndDeleted() throws Exception {
        // The shared map knows a and a per-screen map knows b; launching must merge b into the
        // shared one and delete the per-screen file.
        AudioCacheSaver.writeMap(host.app, "audio_cache.dat", stored(a), new AtomicBoolean());
        File perScreen = host.app.getFileStreamPath("Audio421148_cache.dat");
        AudioCacheSaver.writeMap(host.app, perScreen.getName(), stored(b), new AtomicBoolean());
        launch();
        assertFalse(perScreen.exists());
        assertTrue(cache().hasCachedFile(a) && cache().hasCachedFile(b));
        assertTrue(offered(1).contains(19));

        // An empty per-screen file written after the merge must be neither merged nor deleted on
        // the next start.
        AudioCacheSaver.writeMap(host.app, perScreen.getName(), new AudioCacheMap(null), new AtomicBoolean());
        restart();
        assertTrue(cache().hasCachedFile(a) && cache().hasCachedFile(b));
        assertTrue(perScreen.exists());
    }

    @Test
    public void anUnreadableCacheFileIsReplacedByTheNextSave() throws Exception {
        // Garbage in the map file must not stop a download from being recorded and saved over it.
        Files.write(host.app.getFileStreamPath("audio_cache.dat").toPath(), "not a cache".getBytes());
        launch();
        assertTrue(pick(0, 12));
        host.settle();
        assertTrue(AudioCacheLoader.readMap(host.app, "audio_cache.dat", new AtomicBoolean()).hasCachedFile(a));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
        // Selects other.dat before any screen exists, so the queued download belongs to that map.
        cache().selectCache("other.dat", false);
        assertTrue(cache().downloadFile(a));
        // Launching selects audio_cache.dat while the download waits, yet the result must still
        // land in other.dat.
        launch(); // switches the service to audio_cache.dat while the download is queued
        AudioCacheMap other = AudioCacheLoader.readMap(host.app, "other.dat", new AtomicBoolean());
        assertTrue(other.hasCachedFile(a));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(a));
        assertArrayEquals(track, Files.readAllBytes(new File(other.getCachePath(a)).toPath()));
    }

    @Test
    public void serviceIntentsDownloadDeleteSaveAndLoad() throws Exception {
        launch();
        send("DOWNLOAD", a);
        File copy = new File(cache().getCachePath(a));
        assertTrue(copy.exists() && cache().hasCachedFile(a));
        // The service leaves the foreground once its queue is empty.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        send("DOWNLOAD", a); // already in the cache: nothing to download
        assertTrue(shadowOf(cache()).isForegroundStopped());
        send("DELETE", a);
        assertFalse(copy.exists() || cache().hasCachedFile(a));
        send("SAVE_CACHE", null);
        AudioCacheMap saved = AudioCacheLoader.readMap(host.app, "audio_cache.dat", new AtomicBoolean());
        assertTrue(saved.isDownloaded(a));
        // After DELETE the saved map still marks a as downloaded but no longer holds a cached
        // file.
        assertFalse(saved.hasCachedFile(a));

        AudioCacheSaver.writeMap(host.app, "audio_cache.dat", stored(b), new AtomicBoolean());
        // LOAD_CACHE rereads audio_cache.dat, picking up b written behind the service's back.
        send("LOAD_CACHE", null);
        assertTrue(cache().hasCachedFile(b));
    }

    /** A map holding a downloaded copy of the uri, with its file in the cache folder. */
    private AudioCacheMap stored(String uri) throws Exception {
        // The copy is named after the uri's last segment, e.g. "a.mp3", inside the cache folder.
        File copy = new File(AudioCacheMap.getDirectory(), uri.substring(uri.lastIndexOf('/') + 1));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), track);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, copy.getPath());
        map.setCacheFlag(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return map;
    }

    private AudioCacheService cache() {
        return host.cache.get();
    }

    private void send(String action, String uri) {
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri));
        // settle lets the intent run to completion before the caller checks its effects.
        host.settle();
    }

    private void launch() throws Exception {
        controller = host.launch();
    }

    /** Leaves the app: the screen goes, Android destroys the services it had bound, then the process ends. */
    private void quit() {
        // The controller is null when a test quits before launching.
        if (controller != null)
            controller.pause().stop().destroy();
        host.audio.destroy();
        host.cache.destroy();
        host.settle();
        // Ends the simulated process: the next Host must load its maps from disk, not from
        // statics.
        clearRegistry();
    }

    private void restart() throws Exception {
        quit();
        host = new Host();
        launch();
    }

    private static void clearRegistry() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("other.dat", null);
    }

    /** The groups of the items that a long press on the row offers. */
    private Set<Integer> offered(int row) {
        ListView list = menu(row);
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++)
            groups.add(((MenuItem) list.getItemAtPosition(i)).getGroupId());
        // Dismissing the menu keeps the next long press from reading a stale dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    /** Long-presses the row and taps its item of that group; false when the menu has none. */
    private boolean pick(int row, int group) {
        ListView list = menu(row);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getGroupId() == group)
                return shadowOf(list).performItemClick(i);
        }
        // When no item matches, the open menu is dismissed here so the next long press starts
        // fresh.
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    private ListView menu(int row) {
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The long press opens the row's context menu, which Robolectric shows as the latest
        // dialog, an AlertDialog whose list holds the MenuItems.
        assertTrue(rows.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }
}
