/*
 * Tests setting a track as the ringtone, notification or alarm sound, both from the screen's
 * context menu and through SetRingtoneService directly. Each test gets a fresh Host from the field
 * initializer, and external storage is mounted before it runs. Permissions, app-op modes, storage
 * state and phone type are set through shadows before a menu pick. sound() checks a result by
 * reading the default sound URI, querying its media row for the file path and type flag, and
 * checking the folder; lengths are compared with the bundled assets. The last test downloads from
 * a local HTTP server to cover success and error broadcasts.
 */
package com.mivorio.ringtonegamehago;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RingtoneTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own Host.
     */
    final Host host = new Host();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op mode for this package and uid.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The file the default sound of that type is, checked to be in its folder with its flag. */
    File sound(int type, String folder, String flag) {
        Uri uri = getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        Cursor row = host.app.getContentResolver().query(uri, new String[]{DATA, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        // Column 1 is the requested type flag, which must be 1.
        assertEquals(1, row.getInt(1));
        File file = new File(row.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        return file;
    }

    long assetLength(String name) throws Exception {
        return host.app.getAssets().openFd("Audio421148/" + name).getLength();
    }

    @Test
    public void menuItemsSetEachSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio421148 screen = host.launch().get();
        // The asserts show that rows 0, 1 and 2 with entries 1, 2 and 3 set the ringtone,
        // notification and alarm sounds.
        TrackInfoTest.pick(screen, 0, 1);
        TrackInfoTest.pick(screen, 1, 2);
        TrackInfoTest.pick(screen, 2, 3);
        host.settle();
        assertEquals(assetLength("tone_low.ogg"), sound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, IS_RINGTONE).length());
        assertEquals(assetLength("tone_mid.ogg"), sound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION).length());
        assertEquals(assetLength("tone_high.ogg"), sound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, IS_ALARM).length());
    }

    @Test
    public void asksForWriteSettingsAndStorageFirst() throws Exception {
        // An errored mode makes the pick show the rationale dialog before anything is set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio421148 screen = host.launch().get();
        TrackInfoTest.pick(screen, 2, 3);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result returns, so the screen goes on to request the
        // storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        // Nothing is set until the storage permission is granted.
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{0});
        host.settle();
        assertEquals(assetLength("tone_high.ogg"), sound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, IS_ALARM).length());
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio421148 screen = TrackInfoTest.launchWith(host, "http://tracks.invalid/stream", true);
        TrackInfoTest.pick(screen, 3, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, setting the alarm is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.pick(screen, 0, 3);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The item is captured while a phone exists. With the phone type NONE the menu no longer
        // offers it, and selecting the captured item still only shows a toast and starts no
        // service.
        MenuItem ringtone = TrackInfoTest.item(screen, 0, 1);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TrackInfoTest.item(screen, 0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        TrackInfoTest.pick(screen, 0, 2); // a notification sound needs no phone
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void serviceSetsARemoteTrackOrSendsError() throws Exception {
        final byte[] song = "not really an mp3".getBytes("UTF-8");
        // Port 0 binds a free port, which is read back when building the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            // A length of -1 means the 404 response has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
            exchange.getResponseBody().write(found ? song : new byte[0]);
            exchange.close();
        });
        server.start();
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            setSound(base + "/song.mp3", TYPE_NOTIFICATION);
            assertArrayEquals(song, Files.readAllBytes(sound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION).toPath()));
            setSound(base + "/gone.mp3", TYPE_ALARM);
            assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
            // list() returns null here, so no alarms folder was created.
            assertNull(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS).list());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
        // One broadcast per request, in order: the set for the download that succeeded, then the
        // error for the 404.
        assertEquals(java.util.Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR), got);
    }

    void setSound(String uri, int type) {
        AudioItem item = new AudioItem();
        item.title = "Song";
        item.uri = uri;
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        // Settling runs the service and its download before the caller asserts.
        host.settle();
    }
}
