/*
 * Robolectric tests for a playlist screen's per-row context menu: track info, setting a sound,
 * sharing and downloading. Each test launches the screen and sets the phone type to GSM. It starts
 * a local HTTP server that records every request and answers with the current page and status, and
 * it registers a receiver that collects the set-ringtone service's result broadcasts. Helpers
 * long-press a row, pick a menu entry by its text and read back the dialog, the MediaStore row or
 * the broadcast. Background work finishes only when AppHost.pump runs, so each test pumps before
 * it checks a result.
 */
package com.syvetro.hj.samiallah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest {
    /**
     * Prefix shared by the service's action and extra names; broadcast strips it off the action,
     * so results read as "RINGTONE_SET" or "ERROR".
     */
    private static final String S = "com.syvetro.hj.samiallah.SetRingtoneService.";
    /**
     * Asset path of the first row's bundled tune, opened both to key its metadata and to compare
     * the bytes written to MediaStore.
     */
    private static final String ASSET = "Audio621236/playlist_1068840_873070_621236/morning.wav";
    private ActivityController<Audio621236> controller;
    private Audio621236 a;
    private HttpServer server;
    private String base;
    /**
     * Filled by the server thread and read by the test thread, hence a copy-on-write list; each
     * entry is the request URI, a space, then the User-Agent header.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Body, status and optional latch the server handler reads on its own thread for each request;
     * volatile so changes made by a test are seen there.
     */
    private volatile String page = "";
    private volatile int status = 200;
    private volatile CountDownLatch hold;

    @Before
    public void setUp() throws IOException {
        // Mounted storage by default; errorToasts switches it to read-only to reach the no-storage
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = AppHost.launch();
        a = controller.get();
        phone(TelephonyManager.PHONE_TYPE_GSM);
        // Port 0 lets the system choose a free port, so base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request is recorded before any wait on the latch, so a test can poll asked
                // to know the fetch has reached the server while its answer is still held back.
                asked.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
                try {
                    if (hold != null) hold.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The length sent in the headers is the byte count of the UTF-8 body, not the
                // character count.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // Lets the filter also match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Changes what the screen sees as the device's phone; with PHONE_TYPE_NONE the menu drops "Set
     * as ringtone" and that action shows a toast.
     */
    private void phone(int type) {
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * Reaches the adapter's item itself, so a test can point its uri at the local server before
     * opening the menu.
     */
    private AudioItem item(int row) {
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses a row and gives its context menu: the header, then the entries. */
    private List<String> menu(int row) {
        // Entry 0 of the result is the dialog title, so menu item i sits at list index i + 1.
        AppHost.row(a, row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> entries = new ArrayList<>();
        entries.add(String.valueOf(shadowOf(dialog).getTitle()));
        ListAdapter adapter = dialog.getListView().getAdapter();
        // Entries are read from the list adapter, not from the views on screen.
        for (int i = 0; i < adapter.getCount(); i++) entries.add(adapter.getItem(i).toString());
        return entries;
    }

    private void choose(int row, String entry) {
        // Subtracts one for the header; a missing entry gives -2, and the assertion fails with the
        // entry's text as its message.
        int index = menu(row).indexOf(entry) - 1;
        assertTrue(entry, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    /** Track info through the screen: the progress dialog shows first. */
    private String info(int row) {
        choose(row, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Lets the fetch finish so the info dialog replaces the progress dialog as the latest one.
        AppHost.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog on every showDialog, Robolectric only when creating it.
        a.onPrepareDialog(2, dialog);
        return shown(dialog);
    }

    /**
     * Joins title, stream, artist and description sections with "|"; a hidden section reads "-",
     * so "Evening Theme|-|-|..." means only the title and description are visible.
     */
    private static String shown(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text) + "|"
                + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.description_text);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        // The text is captured before rotation and must match what the rebuilt screen shows
        // afterwards.
        String before = info(0);
        a = AppHost.rotate(controller).get();
        // Android shows the saved managed dialog again; Robolectric's activity keeps none, so the
        // test shows it from what the screen restored.
        a.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        a.onPrepareDialog(2, dialog);
        assertEquals(before, shown(dialog));
    }

    @Test
    public void rotationWhileAnAssetsInfoIsFetchedFetchesItAgain() {
        // No pump here, so the fetch for row 1 is still pending when the screen is saved and
        // destroyed.
        choose(1, "Track info");
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Rebuilt with the old intent and the saved state; the expected text can only come from
        // fetching row 1 again in the new instance.
        a = Robolectric.buildActivity(Audio621236.class, controller.getIntent()).setup(state).get();
        // Android restores the managed progress dialog at once, while the list is still loading.
        a.showDialog(3);
        AppHost.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        a.onPrepareDialog(2, dialog);
        assertEquals("Evening Theme|-|-|Another short tune bundled with the app.", shown(dialog));
    }

    @Test
    public void trackContextMenu() {
        // Row 2 is a remote episode, so its menu adds the download entries; row 3, on a device
        // with no phone, loses "Set as ringtone" and offers only Play among the playback entries.
        assertEquals(Arrays.asList("Episode One", "Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Download and play", "Download", "Play"), menu(2));
        phone(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Live Radio", "Track info", "Set as notification sound",
                "Set as alarm sound", "Share", "Play"), menu(3));
    }

    /**
     * The default sound of that type, as Android's MediaStore holds it: the row's title, mime type
     * and flag, then its file's bytes.
     */
    private String sound(int type, String flag) throws IOException {
        // Follows the system's current default of that type to its MediaStore row, reading title,
        // mime type and the given flag column.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, type);
        Cursor row = a.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        String shown = row.getString(0) + " " + row.getString(1) + " " + row.getInt(2);
        row.close();
        // The row's fields and the file's content joined into one string, so a test checks them
        // with a single comparison.
        return shown + " " + bytes(a.getContentResolver().openInputStream(uri));
    }

    private static String bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
        in.close();
        // ISO-8859-1 maps each byte to exactly one char, so binary audio compares as a string
        // without loss.
        return out.toString("ISO-8859-1");
    }

    private String broadcast(int index) {
        Intent intent = sent.get(index);
        // The type extra is read with get, so a missing value prints "null"; RingtoneManager's
        // types give 1 for ringtone, 2 for notification and 4 for alarm.
        return intent.getAction().substring(S.length()) + " " + intent.getExtras().get(S + "RINGTONE_TYPE")
                + " " + intent.getStringExtra(S + "ERROR_MESSAGE");
    }

    @Test
    public void assetTrackInfo() throws IOException {
        final List<FileDescriptor> opened = new ArrayList<>();
        // Robolectric keys retriever metadata by a string; this makes a file descriptor's key "fd"
        // plus its offset and records every descriptor the screen hands over.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                opened.add(fd);
                return "fd" + offset;
            }
        });
        // The key the screen's descriptor will produce, built from the same asset's start offset.
        String morning = "fd" + a.getAssets().openFd(ASSET).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411200");
        assertEquals("Morning Theme\n\nSunrise|Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Max listeners: 0\nBitrate: 1411 kbps|-|A short tune bundled with the app.", info(0));
        // Nothing known about the evening tune: its stream section stays hidden.
        assertEquals("Evening Theme|-|-|Another short tune bundled with the app.", info(1));
        // One descriptor per info request, and both are closed afterwards, since neither is still
        // valid.
        assertEquals(2, opened.size());
        assertFalse(opened.get(0).valid() || opened.get(1).valid());
    }

    @Test
    public void remoteFileTrackInfo() {
        DataSource source = DataSource.toDataSource(item(2).uri, new HashMap<String, String>());
        // The metadata is keyed by the same data source the retriever gets for the item's uri;
        // 128000 bits per second shows as 128 kbps, as 1411200 shows as 1411 in assetTrackInfo.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        assertEquals("Episode One|Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 0\n"
                + "Bitrate: 128 kbps|-|The first episode, downloadable.", info(2));
        // Once the retriever throws for that source, the stream section is hidden and the rest of
        // the info is still shown.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreachable"));
        assertEquals("Episode One|-|-|The first episode, downloadable.", info(2));
    }

    @Test
    public void liveStreamTrackInfo() {
        // Points the live row at the local server so its stats page is served from page.
        item(3).uri = base + "/live";
        // The body's fields give 3 listeners, peak 7, max 100, 2 unique and 128 kbps; all text
        // after the sixth comma is the title, commas included, and "&amp;" is shown as "&".
        page = "<html><body>3,1,7,100,2,128,Tom &amp; Ann - Song, live</body></html>";
        assertEquals("Live Radio\n\nTom & Ann - Song, live|Stream is online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps|-|The station's live stream.", info(3));
        // Exactly one request, to /7.html on the stream's host rather than the item's /live path,
        // sent with a Mozilla/5.0 User-Agent.
        assertEquals(Arrays.asList("/7.html Mozilla/5.0"), asked);
    }

    @Test
    public void liveStreamThatGaveNothingIsNotAskedAgain() {
        item(3).uri = base + "/live";
        // A 404 gives no info; the second request with a good page is never made, so the failed
        // stream is remembered and not asked again.
        status = 404;
        assertEquals("Live Radio|-|-|The station's live stream.", info(3));
        status = 200;
        page = "<html><body>3,1,7,100,2,128,Song</body></html>";
        assertEquals("Live Radio|-|-|The station's live stream.", info(3));
        assertEquals(1, asked.size());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws InterruptedException {
        item(3).uri = base + "/live";
        page = "<html><body>3,1,7,100,2,128,Song</body></html>";
        // Holds the server's reply so the fetch is still running when the progress dialog is
        // cancelled.
        hold = new CountDownLatch(1);
        choose(3, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        while (asked.isEmpty()) Thread.sleep(5);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        AppHost.pump();
        // After the held reply is released and pumped, no info dialog appears: the progress dialog
        // stays the latest, now hidden.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        // The cancelled fetch did not mark the stream as bad: it is asked again.
        hold = null;
        info(3);
        assertEquals(2, asked.size());
    }

    @Test
    public void setAsRingtone() throws IOException {
        // Storage must be granted, or the action asks for the permission instead of setting the
        // sound.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as ringtone");
        AppHost.pump();
        assertEquals("RINGTONE_SET 1 null", broadcast(0));
        // The new ringtone's MediaStore row is titled "Morning Theme", typed audio/x-wav, flagged
        // as ringtone, and holds the asset's exact bytes.
        assertEquals("Morning Theme audio/x-wav 1 " + bytes(a.getAssets().open(ASSET)),
                sound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void permissionFlows() {
        AppOpsManager ops = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused at first, so the action starts with the write-settings prompt.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Write settings: the prompt, the system screen, back with the right granted.
        choose(1, "Set as notification sound");
        confirm("Allow this app to change system settings so it can set the sound?", true);
        // Confirming opens the system write-settings screen for a result; the mode is allowed
        // before that result comes back.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from that screen goes on to ask for storage, under request code 2.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage: granted for the notification sound, denied for the alarm.
        grant(2, true);
        choose(1, "Set as alarm sound");
        grant(3, false);
        // With the rationale shown and cancelled, nothing is asked or set.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, "Set as ringtone");
        confirm("Allow this app to save the track to storage so it can set the sound?", false);
        AppHost.pump();
        // Only the notification sound was set; the denied alarm and the cancelled ringtone
        // broadcast nothing.
        assertEquals("RINGTONE_SET 2 null", broadcast(0));
        assertEquals(1, sent.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        // Cancelling the rationale asks nothing, so the last request is still the alarm's code 3.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    private void confirm(String message, boolean ok) {
        // The prompts are support-library dialogs, unlike the framework dialogs the menu uses.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        if (ok) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); else dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant(int requestCode, boolean granted) {
        assertEquals(requestCode, shadowOf(a).getLastRequestedPermission().requestCode);
        // The grant is added before the callback because the screen may check the permission again
        // when it gets the result.
        if (granted) shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        AppHost.pump();
        // Withdrawn again after the pump, so the next action in the test must ask for storage once
        // more.
        if (granted) shadowOf(a.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void errorToasts() {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, the live stream on row 3 is refused before anything else is
        // checked.
        choose(3, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        menu(0);
        phone(TelephonyManager.PHONE_TYPE_NONE);
        // The menu was built while the phone existed, so index 1 is still "Set as ringtone"; the
        // phone is removed only after the menu opened, so the check made on the click fails.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        // Read-only storage counts as no external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, "Set as alarm sound");
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        AppHost.pump();
        // None of the three refusals reached the service's result broadcast.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void shareTrack() {
        // The share intent's text is "Listening to", the title and the item's uri.
        choose(2, "Share");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode One https://audio.example.com/episodes/episode1.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private TrackInfo fetch(String uri) throws Exception {
        // Runs the task on its own and blocks on get for its result, without the screen.
        return new RemoteTrackInfoTask(null).execute(uri).get();
    }

    @Test
    public void unusableStatsPagesGiveNoInfo() throws Exception {
        // A page with only six fields and no title, a non-numeric field, and an empty body: each
        // gives the shared empty instance, not a partly filled one.
        for (String body : new String[]{"<html><body>3,1,7,100,2,128</body></html>",
                "<html><body>3,1,seven,100,2,128,Song</body></html>", ""}) {
            page = body;
            assertSame(body, TrackInfo.empty(), fetch(base + "/live"));
        }
        // With the server gone the connection fails, and the task still returns the empty
        // instance.
        server.stop(0);
        assertSame(TrackInfo.empty(), fetch(base + "/live"));
    }

    @Test
    public void remoteFileIsSetFromItsDownloadedCopy() throws IOException {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        item(2).uri = base + "/episode1.mp3";
        page = "ID3 an episode";
        choose(2, "Set as alarm sound");
        AppHost.pump();
        // Before any download the action fails: the error broadcast has no type and names the
        // item's uri.
        assertEquals("ERROR null Not downloaded: " + item(2).uri, broadcast(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        // Downloading fetches the page body from the local server, and the second attempt sets the
        // sound from that copy.
        choose(2, "Download");
        AppHost.pump();
        choose(2, "Set as alarm sound");
        AppHost.pump();
        assertEquals("RINGTONE_SET 4 null", broadcast(1));
        // The alarm's MediaStore row is titled "Episode One", typed audio/mpeg, flagged as alarm,
        // and holds exactly the body the server sent.
        assertEquals("Episode One audio/mpeg 1 " + page, sound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM));
    }
}
