/*
 * Exercises the audio download cache end to end. setUp starts an HTTP server on loopback whose
 * reply depends on the requested file name. launch opens the screen, points row 2's track at that
 * server and records every cache and download broadcast in seen. context and command then drive
 * the cache service as a long-press or a start intent would, and the tests compare seen, the cache
 * items, the files on disk and the saved cache file. The last test checks AudioCacheMap alone,
 * without the screen or services.
 */
package com.syvetro.hj.samiallah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache run through the screen's context menu and the real services, against an HTTP
 * server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's action and extra names, e.g. P + "extra.STATUS".
     */
    private static final String P = "com.syvetro.hj.samiallah.";
    /**
     * Payload of every successful reply; its 5000 bytes give the expected "progress 5000/5000" and
     * the file content checked after a download.
     */
    private static final byte[] BODY = new byte[5000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, in the short forms built by the receiver in launch.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Opened once the slow reply has written its first chunk, so the cancel test knows a download
     * is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio621236> controller;
    private Audio621236 activity;
    private AudioCacheService cache;
    private String uri;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    // A reply typed as HTML although the name ends in .mp3, for the content type
                    // error case; its body is still BODY.
                    boolean html = path.endsWith("page.mp3");
                    exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                    if (path.endsWith("missing.mp3")) {
                        // A length of -1 sends the 404 with no body.
                        exchange.sendResponseHeaders(404, -1);
                    } else if (path.endsWith("slow.mp3")) {
                        // 10 s of data: a cancel must stop it long before the end.
                        exchange.sendResponseHeaders(200, 200 * 1000);
                        // Chunks of 1000 zero bytes, each flushed so the client sees data before
                        // the reply ends.
                        OutputStream out = exchange.getResponseBody();
                        for (int i = 0; i < 200; i++) {
                            out.write(new byte[1000]);
                            out.flush();
                            // Only the first call changes the latch; later calls leave it at zero.
                            slowStarted.countDown();
                            Thread.sleep(50);
                        }
                    } else {
                        exchange.sendResponseHeaders(200, BODY.length);
                        exchange.getResponseBody().write(BODY);
                    }
                } catch (Exception e) {
                    // the client went away
                }
                // Runs after a finished reply and after a failed write alike, so every exchange is
                // closed.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Launches the app with the remote track (row 2) served from the loopback server. */
    private void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        cache = (AudioCacheService) AppHost.service(new Intent(app, AudioCacheService.class));
        // Row 2 now downloads from the loopback server instead of its listed address.
        setRemoteUri(url("episode1.mp3"));
        // One action from the downloader plus four from the cache service, each reduced to a short
        // string below.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter without this category would reject broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g. "PROGRESS" or "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    // AudioCacheService's receiver came first and has updated the notification.
                    Notification n = notification();
                    // Records the notification's progress, e.g. "progress 5000/5000" once all of
                    // BODY has arrived.
                    action = "progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (action.equals("STATUS_CHANGE")) {
                    // A status change is recorded as its new status, such as "QUEUED" or
                    // "DOWNLOADING".
                    action = intent.getStringExtra(P + "extra.STATUS");
                } else {
                    // Other events get a leading "!"; an error also carries its FILE extra, e.g.
                    // "!ERROR Download failed: 404 Not Found".
                    action = "!" + action + (action.equals("ERROR") ? " " + intent.getStringExtra(P + "extra.FILE") : "");
                }
                seen.add(action);
            }
        }, filter);
    }

    private void setRemoteUri(String remoteUri) {
        uri = remoteUri;
        // Changes the item held by the current playlist itself, so the screen and services see the
        // new address.
        Audio621236_PlaylistManager.getCurrentPlaylist().getItem(2).uri = remoteUri;
    }

    /** Long-presses a row and picks the context entry of that group, as the user does. */
    private void context(int group, int row, boolean pump) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu the way a long-press on that row would.
        AppHost.row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry of the group is chosen, not only the first one found.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        // pump lets the started services finish; idling only the main looper leaves a queued
        // download waiting, as the cancel and other-cache tests need.
        if (pump) AppHost.pump();
        else shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action, String extra, Object value) {
        // An explicit intent for the cache service, e.g. action P + "AudioCache.action.DOWNLOAD".
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // A Boolean goes in as a boolean extra, anything else non-null is cast to String, and a
        // null value adds no extra.
        if (value instanceof Boolean) intent.putExtra(P + "extra." + extra, (Boolean) value);
        else if (value != null) intent.putExtra(P + "extra." + extra, (String) value);
        app.startService(intent);
        AppHost.pump();
    }

    private AudioService audio() {
        return (AudioService) AppHost.service(new Intent(app, AudioService.class));
    }

    private static AudioCacheMap map(String... uris) {
        // Seeds a saved cache file: each given address is marked READY.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String u : uris) map.setStatus(u, CacheItem.CacheStatus.READY);
        return map;
    }

    @Test
    public void downloadFromContextMenu() throws Exception {
        launch();
        // Offline, nothing is fetched and the download notification stays away.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the device looks offline.
        shadowOf(network).setActiveNetworkInfo(null);
        context(12, 2, true);
        assertNull(notification());
        shadowOf(network).setActiveNetworkInfo(online);
        context(12, 2, true);
        // The progress broadcast may overtake the status change that DOWNLOADING causes.
        assertTrue(seen.remove("progress 5000/5000"));
        // With the progress entry removed, the remaining events must come in exactly this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "!DOWNLOADED"), seen);
        File file = new File(cache.getFilePath(uri));
        // The file takes its name from the address's last path segment, inside the cache
        // directory.
        assertEquals(new File(cache.getCachePath(), "episode1.mp3"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The download was also written to the saved cache file.
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(file.getPath(), saved.getFilePath(uri));
    }

    private Notification notification() {
        // Null when no notification with that id is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadAndPlayStartsTheTrackFromItsFile() {
        launch();
        // The play-after-download entry; playback then comes from the downloaded file, so the
        // service does not stream.
        context(11, 2, true);
        assertTrue(seen.contains("!DOWNLOADED"));
        assertEquals(uri, audio().getCurrentItem().uri);
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndDeletesThePart() throws Exception {
        launch();
        setRemoteUri(url("slow.mp3"));
        // Without pumping, the download request stays queued as a started service.
        context(12, 2, false);
        // Start the downloader by hand: pump() would wait for the whole download.
        Intent download = shadowOf(app).getNextStartedService();
        // Runs the downloader directly with start id 1, as a first start would.
        AppHost.service(download).onStartCommand(download, 0, 1);
        // Waits up to 5 s for the first chunk to leave the server.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Runs pending main-looper work until the item shows DOWNLOADING, so the cancel below
        // meets a running download.
        while (cache.getItem(uri).status != CacheItem.CacheStatus.DOWNLOADING) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        context(13, 2, true);
        // After the cancel the item is CANCELLED, no DOWNLOADED broadcast came and the partial
        // file is gone.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(seen.contains("!DOWNLOADED"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        launch();
        // Downloads episode1.mp3 by start command; pump waits until the file is written.
        command("DOWNLOAD", "FROM_URI", uri);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        context(19, 2, true);
        assertTrue(seen.contains("!DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void rewindSeeksThePlayingTrackAndResetsItsCachedPosition() {
        launch();
        // A cached item saved at 5000 ms, which the rewind must reset as well.
        cache.setStatus(uri, CacheItem.CacheStatus.READY);
        cache.getItem(uri).position = 5000;
        // Plays row 2 and then seeks to 60 s, so the rewind has a position to undo.
        context(14, 2, true);
        audio().seekTo(60000);
        context(18, 2, true);
        assertEquals(0, audio().getPosition());
        assertEquals(0, cache.getItem(uri).position);
    }

    @Test
    public void bindOpensTheCacheAndMergesTheOldFileOnce() throws Exception {
        // Two saved files: the current one with a.mp3 and the older one with b.mp3.
        AudioCacheSaver.write(app, "audio_cache.dat", map("http://h/a.mp3"));
        AudioCacheSaver.write(app, "Audio621236_cache.dat", map("http://h/b.mp3"));
        launch();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isTracked("http://h/a.mp3"));
        assertTrue(cache.isTracked("http://h/b.mp3"));
        // After the merge the older file is removed.
        assertFalse(app.getFileStreamPath("Audio621236_cache.dat").exists());
        // A later bind does not merge the old file again.
        AudioCacheSaver.write(app, "Audio621236_cache.dat", map("http://h/c.mp3"));
        // Rotation binds the cache service again; c.mp3 must not be merged and the older file
        // stays.
        AppHost.rotate(controller);
        assertTrue(cache.isTracked("http://h/b.mp3"));
        assertFalse(cache.isTracked("http://h/c.mp3"));
        assertTrue(app.getFileStreamPath("Audio621236_cache.dat").exists());
    }

    @Test
    public void commandsSaveOnlyWhenChangedLoadAndDelete() throws Exception {
        launch();
        File saved = app.getFileStreamPath("audio_cache.dat");
        command("START", null, null);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // Nothing had changed, so the only-if-changed save wrote no file.
        assertFalse(saved.exists());
        cache.setStatus("http://h/a.mp3", CacheItem.CacheStatus.READY);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isTracked("http://h/a.mp3"));
        // Replaces the saved file with one holding only b.mp3.
        AudioCacheSaver.write(app, "audio_cache.dat", map("http://h/b.mp3"));
        command("LOAD_CACHE", null, null);
        // Loading merges: a.mp3 from memory and b.mp3 from the file are both tracked.
        assertTrue(cache.isTracked("http://h/a.mp3"));
        assertTrue(cache.isTracked("http://h/b.mp3"));
        // DELETE removes a downloaded file.
        cache.cache.setFileName(uri, "episode1.mp3");
        cache.setRetained(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        command("DELETE", "FROM_URI", uri);
        assertTrue(seen.contains("!DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        launch();
        context(12, 2, false);
        // The download was queued for audio_cache.dat; the cache switches before it runs.
        cache.switchCache("other.dat", false);
        AppHost.pump();
        // The current cache does not take the item, while the saved audio_cache.dat records it as
        // DOWNLOADED with its file present.
        assertFalse(cache.isTracked(uri));
        assertTrue(seen.contains("!DOWNLOADED"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileEndsItsNotification() {
        launch();
        setRemoteUri(url("missing.mp3"));
        context(12, 2, false);
        // The same switch with a 404 reply: the current cache keeps nothing pending and the
        // download notification is gone.
        cache.switchCache("other.dat", false);
        AppHost.pump();
        assertFalse(cache.isPending(uri));
        assertNull(notification());
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        launch();
        // Binding and closing a socket leaves a port with nothing listening, for the refused
        // connection case.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String[] uris = {url("missing.mp3"), url("page.mp3"), "http://127.0.0.1:" + closed.getLocalPort() + "/x.mp3"};
        // Expected failure texts in order: the 404 status, the HTML content type and the refused
        // connection.
        String[] messages = {"404 Not Found", "text/html; charset=utf-8", "Connection refused"};
        for (int i = 0; i < uris.length; i++) {
            setRemoteUri(uris[i]);
            context(12, 2, true);
            assertEquals("!ERROR Download failed: " + messages[i], seen.get(seen.size() - 1));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void evictionDeletesTheEldestFileAndNamesStayUnique() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With 1 as the first argument, tracking a second item evicts the first; the listener
        // records each deletion as address plus result.
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.FileDeleteListener() {
            @Override
            public void onFileDeleted(String fromUri, String path, boolean success) {
                deleted.add(fromUri + " " + success);
            }
        });
        map.setFileName("http://a/x/ep.mp3", map.getSimpleDownloadName("http://a/x/ep.mp3"));
        map.setCached("http://a/x/ep.mp3", true);
        File file = new File(map.getFilePath("http://a/x/ep.mp3"));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Another address ending in ep.mp3 gets the prefix "1_" because ep.mp3 is already taken.
        assertEquals("1_ep.mp3", map.getSimpleDownloadName("http://b/y/ep.mp3"));
        // Tracking the second item deletes the first one's file, the listener reports success and
        // the first is no longer tracked.
        map.setStatus("http://b/y/ep.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("http://a/x/ep.mp3 true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.isTracked("http://a/x/ep.mp3"));
    }
}
