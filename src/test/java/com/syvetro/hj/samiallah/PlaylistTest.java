/*
 * Records the playlist manager's broadcasts from each screen start, then checks the event order,
 * the rows shown, the stored status and the saved file. It covers the first start, stop and
 * restart, stale and broken saves, refresh, cancel and rotation. Screen text comes from
 * AppHost.screen, where entry 5 is the controls line and row entries carry the titles. The context
 * menu checks read group ids from the dialog a long-press shows. The last test uses Playlist
 * directly, with no screen or services.
 */
package com.syvetro.hj.samiallah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loading, expanding and saving the playlist through the screen and the real playlist manager,
 * then the list's rules. Each manager broadcast is recorded as its action's last part plus its
 * status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved list among the app's files.
     */
    private static final String FILE = "Audio621236_playlist.json";
    /**
     * Row titles in display order.
     */
    private static final List<String> TITLES =
            Arrays.asList("Morning Theme", "Evening Theme", "Episode One", "Live Radio");
    /**
     * Events of one expansion: expanded, then saved.
     */
    private static final List<String> EXPANDED = Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded events in order, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> events = new ArrayList<>();

    /**
     * AppHost.launch starts a new LocalBroadcastManager, so the recorder joins each one when the
     * screen starts, before the manager is asked for anything.
     */
    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{Audio621236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED,
                Audio621236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
                Audio621236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED,
                Audio621236_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED,
                Audio621236_PlaylistManager.ACTION_BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio621236_PlaylistManager.EXTRA_STATUS);
                String action = intent.getAction();
                // The action's last segment plus the status when one was sent, e.g.
                // "PLAYLIST_SAVED" alone.
                events.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        };
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            LocalBroadcastManager joined;

            @Override
            public void onActivityStarted(Activity activity) {
                // Registers only with a new manager instance, so repeated starts under one manager
                // do not record each broadcast twice.
                if (LocalBroadcastManager.getInstance(app) != joined) {
                    joined = LocalBroadcastManager.getInstance(app);
                    joined.registerReceiver(recorder, filter);
                }
            }

            // Only the start matters; the other callbacks do nothing.
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesTheList() {
        Audio621236 activity = AppHost.launch().get();
        // No saved file exists yet, so loading fails with NOT_FOUND before the expansion and save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(TITLES, titles(activity));
        assertTrue(AppHost.row(activity, 0).isActivated());
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio621236_PlaylistManager.getStoredStatus(app));
    }

    /** SAVE runs when the screen stops; the next start within 24 h loads that file (FRESH). */
    @Test
    public void stopSavesTheListAndTheNextStartLoadsIt() {
        ActivityController<Audio621236> controller = AppHost.launch();
        // The selection of row 1 must survive the restart.
        AppHost.row(controller.get(), 1).performClick();
        AppHost.pump();
        events.clear();
        close(controller);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), events);
        events.clear();
        Audio621236 activity = AppHost.launch().get();
        // The restart loads the file, then saves again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(TITLES, titles(activity));
        assertTrue(AppHost.row(activity, 1).isActivated());
        assertFalse(AppHost.row(activity, 0).isActivated());
        AppHost.row(activity, 0).performClick();
        AppHost.pump();
        // The controls show title, position, total and the pause control once row 0 plays.
        assertEquals("controls: Morning Theme | 0:00 / 2:05 | pause", AppHost.screen(activity).get(5));
    }

    @Test
    public void staleOrCorruptSavedListIsExpandedAgain() throws Exception {
        close(AppHost.launch());
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the save time back 25 hours, past the 24-hour limit, so loading reports STALE.
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        events.clear();
        close(AppHost.launch());
        assertEquals("PLAYLIST_NOT_LOADED STALE", events.get(0));
        assertEquals(EXPANDED, events.subList(1, 3));

        // A truncated JSON document fails to parse, giving ERROR_LOADING.
        Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        events.clear();
        Audio621236 activity = AppHost.launch().get();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", events.get(0));
        // In both cases expansion and save follow the failure, and the titles come back.
        assertEquals(EXPANDED, events.subList(1, 3));
        assertEquals(TITLES, titles(activity));
    }

    @Test
    public void refreshExpandsAgainWithProgressOnItsItem() {
        Audio621236 activity = AppHost.launch().get();
        events.clear();
        Menu menu = menu(activity);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // While the refresh runs, its menu item shows an action view; after pump it is gone.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        AppHost.pump();
        assertEquals(EXPANDED, events);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(TITLES, titles(activity));
    }

    /** CANCEL marks the running manager cancelled, so the expansion it is given next reports so. */
    @Test
    public void cancelStopsTheNextExpansion() {
        Audio621236 activity = AppHost.launch().get();
        events.clear();
        app.startService(new Intent(Audio621236_PlaylistManager.ACTION_CANCEL_PLAYLIST_OP, null,
                app, Audio621236_PlaylistManager.class));
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        AppHost.pump();
        // The refresh reports the cancel error instead of expanding, the status is stored and the
        // rows stay.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio621236_PlaylistManager.getStoredStatus(app));
        assertEquals(TITLES, titles(activity));
    }

    @Test
    public void rotationKeepsTheRowsTheTitleAndTheFlags() {
        ActivityController<Audio621236> controller = AppHost.launch();
        AppHost.row(controller.get(), 1).performClick();
        AppHost.pump();
        List<String> before = AppHost.screen(controller.get());
        assertTrue(before.get(5).startsWith("controls: Evening Theme"));
        Audio621236 activity = AppHost.rotate(controller).get();
        // Rotation must keep every screen line, the activated row and the refresh entry.
        assertEquals(before, AppHost.screen(activity));
        assertTrue(AppHost.row(activity, 1).isActivated());
        assertNotNull(menu(activity).findItem(R.id.refresh));
    }

    /**
     * The adapter's own entries follow the track: downloads only for a remote file, cancel while
     * it downloads, delete once downloaded, and play, resume, pause, stop and rewind by the state
     * of the current track. Choosing an entry reaches the screen's onContextItemSelected.
     */
    @Test
    public void trackMenuOffersTheEntriesThatApply() {
        Audio621236 activity = AppHost.launch().get();
        // Row 2 offers groups 11 and 12 while row 3 does not; both offer 14.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), groups(longPress(activity, 2)));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), groups(longPress(activity, 3)));
        // Playing row 1 through 14 turns its menu to 16, 17 and 18.
        AppHost.chooseContext(activity, 1, 14);
        AppHost.pump();
        assertEquals("controls: Evening Theme", AppHost.screen(activity).get(5).split(" \\|")[0]);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18), groups(longPress(activity, 1)));
        AppHost.chooseContext(activity, 1, 16);
        AppHost.pump();
        // After 16, entry 15 takes the place of 16; choosing 15 brings back the pause control.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18), groups(longPress(activity, 1)));
        AppHost.chooseContext(activity, 1, 15);
        AppHost.pump();
        assertTrue(AppHost.screen(activity).get(5).endsWith("| pause"));

        String uri = "https://audio.example.com/episodes/episode1.mp3";
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
        // A download under way shows 13 in place of 11 and 12; once cached, 19 shows instead.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13, 14), groups(longPress(activity, 2)));
        cache.setCached(uri, true);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 19, 14), groups(longPress(activity, 2)));
    }

    /** next and previous by repeat mode and shuffle order; shuffle makes a permutation. */
    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = new Playlist.PlaylistExpander("list", "List").setSources(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        assertEquals(0, list.getCurrentIndex());
        // A fresh list starts at index 0, and previous from there gives -1.
        assertEquals(-1, list.previous());
        assertEquals(1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.next(Playlist.AdvanceReason.MANUAL));
        // At the end with repeat off, next gives -1 and the index stays 2.
        assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Single-track repeat replays index 2 when the track ends, but a manual next still stops
        // at the end.
        assertEquals(2, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps: 2 goes to 0, and previous from 0 goes back to 2.
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.previous());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Order 2, 0, 1 from index 2: next gives 0, then 1, then wraps to 2; previous from 2 wraps
        // back to 1.
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.previous());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(1);
        // Without repeat, index 1 is last in the order and index 2 first, so both steps give -1.
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        list.setCurrentIndex(2);
        assertEquals(-1, list.previous());
        list.shuffle();
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        // Sorting the new order must give each index exactly once.
        java.util.Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    private static void close(ActivityController<Audio621236> controller) {
        controller.pause().stop().destroy();
        // Pumps after destroy so the save on stop has been broadcast before events are checked.
        AppHost.pump();
    }

    private static List<String> titles(Audio621236 activity) {
        List<String> titles = new ArrayList<>();
        for (String line : AppHost.screen(activity)) {
            // The title sits between the seventh character and the first " |".
            if (line.startsWith("row ")) titles.add(line.substring(7, line.indexOf(" |")));
        }
        return titles;
    }

    private static Menu menu(Audio621236 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses the row; the context menu shows as a dialog of its entries. */
    private static AlertDialog longPress(Audio621236 activity, int position) {
        // The long-press must be handled.
        assertTrue(AppHost.row(activity, position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Integer> groups(AlertDialog dialog) {
        List<Integer> groups = new ArrayList<>();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Group ids in the order the dialog lists them.
            groups.add(((MenuItem) list.getAdapter().getItem(i)).getGroupId());
        }
        // Dismissed so the next long-press's dialog is the latest one.
        dialog.dismiss();
        return groups;
    }

}
