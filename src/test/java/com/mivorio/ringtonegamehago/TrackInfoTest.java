/*
 * Checks the track info flow. Picking a row's group 6 context item shows a progress dialog and
 * runs a TrackInfoTask, and an info dialog then replaces the progress dialog. The info dialog's
 * fields come from media metadata or, for live streams, from a page on the stream's server.
 * Robolectric's ShadowMediaMetadataRetriever supplies metadata keyed by data source, and a local
 * HttpServer serves the stream page. launchWith appends a fourth row so tests can use a remote or
 * live uri, and info returns the dialog's visible texts with null for hidden fields.
 */
package com.mivorio.ringtonegamehago;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrackInfoTest {
    /**
     * Uses the reserved .invalid domain, which never resolves, so only entries registered with the
     * shadow retriever give it metadata.
     */
    static final String SONG = "http://tracks.invalid/song.mp3";
    /**
     * Expected multi-line texts join their lines with the platform separator.
     */
    static final String NL = System.lineSeparator();
    final Host host = new Host();
    Audio421148 screen;
    /**
     * Set only by serve; stopServer checks for null because some tests start no server.
     */
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The item of that group in the context menu the row builds on a long press, or null. */
    static MenuItem item(Audio421148 s, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(s);
        ((RecyclerView) s.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item in the requested group.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void pick(Audio421148 s, int row, int group) {
        // Fails the test unless the screen reports the item as handled.
        assertTrue(s.onContextItemSelected(item(s, row, group)));
    }

    /** Launches the app and adds a 4th track to the screen's loaded playlist. */
    static Audio421148 launchWith(Host host, String uri, boolean live) throws Exception {
        Audio421148 s = host.launch().get();
        RecyclerView list = s.findViewById(R.id.recycler);
        AudioItem item = new AudioItem();
        item.title = "Extra";
        item.uri = uri;
        item.description = "About it";
        // When live is true the row becomes LIVE_STREAM and its server is queried; otherwise it is
        // AUDIO and read for metadata.
        item.type = live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.AUDIO;
        ((PlaylistAdapter) list.getAdapter()).playlist.items.add(item);
        // The row is added to the adapter's own playlist and the adapter notified, so row index 3
        // is laid out once settled.
        list.getAdapter().notifyDataSetChanged();
        host.settle();
        return s;
    }

    /** A stream server whose 7.html gives the page (404 when null) once the gate opens. */
    String serve(final String page, final CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port, and the returned uri is built from the bound
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Holds the response until the gate opens so a test can cancel first; an
                // interruption just ends the wait.
                gate.await();
            } catch (InterruptedException ignored) {
            }
            // A null page gives an empty 404 body; otherwise the page is wrapped in html and body
            // tags and sent with 200.
            byte[] body = page == null ? new byte[0] : ("<html><body>" + page + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream uri ends in /stream while the handler answers /7.html, so the live stream
        // test passes only if that page is requested on the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Shows a row's info: dialog 3 while fetching, then dialog 2; returns its shown texts. */
    String[] info(int row) {
        pick(screen, row, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing right after the pick. After settling, dialog 3 is
        // gone and a different dialog is showing.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != progress && info.isShowing());
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView v = info.findViewById(ids[i]);
            // Hidden fields become null, so the expected arrays can mark omitted lines.
            texts[i] = v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
        }
        return texts;
    }

    @Test
    public void bundledTrackShowsItsFileMetadata() throws Exception {
        // Names file descriptor sources by their offset, so the key for tone_mid.ogg is fd@ plus
        // that asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        String key = "fd@" + host.app.getAssets().openFd("Audio421148/tone_mid.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_TITLE, "Sine 660");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_YEAR, "2024");
        screen = host.launch().get();
        // Row 1 is the tone_mid track: four metadata fields, no stream line, and the playlist's
        // description.
        assertArrayEquals(new String[]{"Sine 660", "Tone Maker", "Tones", "2024", null, "A middle sine tone, 660 Hz."}, info(1));
    }

    @Test
    public void remoteTrackShowsMetadataOfItsUri() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_YEAR, "1999");
        screen = launchWith(host, SONG, false);
        // Unregistered keys leave their fields hidden, and the title falls back to the playlist
        // item's.
        assertArrayEquals(new String[]{"Extra", "Singer", null, "1999", null, "About it"}, info(3));
    }

    @Test
    public void unreadableTrackShowsPlaylistTitleOnly() throws Exception {
        // A retriever exception leaves only the playlist title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        screen = launchWith(host, SONG, false);
        assertArrayEquals(new String[]{"Extra", null, null, null, null, "About it"}, info(3));
    }

    @Test
    public void liveStreamShowsItsServersFigures() throws Exception {
        // A zero-count latch lets the server answer at once. Fields 0, 2, 3, 4 and 5 give 12
        // listeners, peak 30, maximum 100, 9 unique and 128 kbps, with field 1 set to 1 and the
        // status line reading online. Everything after the sixth comma, commas included, is the
        // song title placed under the row title after a blank line.
        screen = launchWith(host, serve("12,1,30,100,9,128,Artist - Song, Live", new CountDownLatch(0)), true);
        assertArrayEquals(new String[]{"Extra" + NL + NL + "Artist - Song, Live", null, null, null,
                "Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                        + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", "About it"}, info(3));
    }

    @Test
    public void streamWithoutPageShowsPlainTitle() throws Exception {
        // A 404 page leaves the live row with its plain title and no stream line.
        screen = launchWith(host, serve(null, new CountDownLatch(0)), true);
        assertArrayEquals(new String[]{"Extra", null, null, null, null, "About it"}, info(3));
    }

    @Test
    public void cancellingProgressStopsTheTask() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The closed gate keeps the server from answering until the progress dialog has been
        // cancelled.
        screen = launchWith(host, serve("1,1,1,1,1,64,Song", gate), true);
        pick(screen, 3, 6);
        TrackInfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        gate.countDown();
        host.settle();
        // After settling, the task reports cancelled, the screen has dropped it, no info dialog
        // followed the progress one, and showingTrackInfo is false.
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }
}
