/*
 * Drives the player service the way the screen does. The @Before method launches the screen, takes
 * the running AudioService and records each MediaPlayer Robolectric creates and each state the
 * service broadcasts. The helpers tap rows, click views, pick toolbar or context entries and
 * advance the clock, each followed by pump so services and broadcasts have run. Tests then check
 * the title, the controls, the service state or the data source of the newest player. The last
 * tests send PLAY intents straight to a service that holds no playlist.
 */
package com.syvetro.hj.samiallah;

import static com.syvetro.hj.samiallah.AppHost.pump;
import static com.syvetro.hj.samiallah.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player service driven through the screen, as the app binds and starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Remote address of row 2, "Episode One", matched against data sources and the share text.
     */
    private static final String EPISODE = "https://audio.example.com/episodes/episode1.mp3";
    private Audio621236 activity;
    private AudioService service;
    /**
     * Shadows of every player created, oldest first; lastSource reads the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * States from STATE_CHANGED broadcasts, e.g. "Preparing" then "Playing".
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void launch() {
        activity = AppHost.launch().get();
        Context app = RuntimeEnvironment.getApplication();
        service = (AudioService) AppHost.service(new Intent(app, AudioService.class));
        // Each MediaPlayer built from here on adds its shadow to players.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        IntentFilter filter = new IntentFilter("com.syvetro.hj.samiallah.broadcast.STATE_CHANGED");
        // Matches broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.syvetro.hj.samiallah.extra.STATE"));
            }
        }, filter);
    }

    /** The cache map is static: a download marked here must not reach later tests. */
    private View row(int position) {
        return AppHost.row(activity, position);
    }

    private void tap(int position) {
        row(position).performClick();
        pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    /** Long-presses the row and picks the context entry of that group. */
    private void context(int position, int group) {
        AppHost.chooseContext(activity, position, group);
        pump();
    }

    private void idleFor(long ms) {
        // Advances the main looper's clock by ms, running every task due within it, then pumps the
        // services.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        pump();
    }

    private String title() {
        return text(activity.getWindow().getDecorView(), R.id.track_title);
    }

    private boolean pauseShown() {
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    }

    private DataSource lastSource() {
        // Throws when no player has been created yet.
        return players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void tappingRowPlaysAssetTrack() {
        tap(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Morning Theme", title());
        assertTrue(pauseShown());
        // The seek bar's range is the track length, which the total shows as 2:05.
        assertEquals(AppHost.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("2:05", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertTrue(row(0).isActivated());
        // An asset track does not count as streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void nextAndPreviousMoveSelectionWhenServiceHoldsNoListThenPlayStartsIt() {
        // With no list held, next and previous only move the selection: 0 to 1 to 2 and back to 1.
        service.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(row(1).isActivated());
        // Nothing plays until play, which then starts row 1.
        assertTrue(service.isStopped());
        click(R.id.play);
        assertEquals("Evening Theme", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void contextEntriesPlayRemoteFileFromUrlThenFromCache() {
        // Group 14 plays row 2 from its remote address, so the player's source is EPISODE and the
        // service streams.
        context(2, 14);
        assertEquals("Episode One", title());
        assertEquals(DataSource.toDataSource(EPISODE), lastSource());
        assertTrue(service.isStreaming());
        // Group 17 stops it and hides the pause control.
        context(2, 17);
        assertTrue(service.isStopped());
        assertFalse(pauseShown());
        // Marks the track as downloaded to episode1.mp3, so the next play uses the cached file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFileName(EPISODE, "episode1.mp3");
        cache.setCached(EPISODE, true);
        context(2, 14);
        assertEquals(DataSource.toDataSource(cache.getFilePath(EPISODE)), lastSource());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseBlinksTheTimeAndResumeGoesOn() {
        tap(0);
        // Three seconds of playback before the pause.
        idleFor(3000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertFalse(pauseShown());
        View time = activity.findViewById(R.id.time_current);
        // Two samples 500 ms apart must differ: the paused time view blinks.
        idleFor(500);
        int first = time.getVisibility();
        idleFor(500);
        assertTrue(first != time.getVisibility());
        // Resuming through group 15 reuses the one player and keeps a position of at least 3000
        // ms, with the time visible again.
        context(0, 15);
        assertTrue(service.isPlaying());
        assertEquals(1, players.size());
        assertTrue(service.getPosition() >= 3000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromMenu() {
        tap(1);
        // Stop clears the title and hides pause; group 14 can still start the track again.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(pauseShown());
        assertEquals("", title());
        context(1, 14);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        tap(1);
        // From row 1, next plays row 2; two previous steps then reach row 0.
        click(R.id.next);
        assertEquals("Episode One", title());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Theme", title());
        int made = players.size();
        // Previous at the first track creates no new player and playback goes on.
        click(R.id.prev);
        assertEquals(made, players.size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextWithoutPlaylistToasts() {
        // Built directly rather than through AppHost.launch and clicked without pump; the click
        // finds no playlist and toasts.
        Audio621236 early = Robolectric.buildActivity(Audio621236.class).setup().get();
        early.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingSeekBarSeeks() {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 60000 ms would, with fromUser true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        pump();
        assertEquals(60000, service.getPosition());
        // 60000 ms shows as 1:00.
        assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleIndicatorAndMenu() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Plays the first track of the shuffle order; next must play the second one in that order.
        tap(list.shuffleOrder.get(0));
        click(R.id.next);
        assertEquals(list.items.get(list.shuffleOrder.get(1)).title, title());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void serviceCopyOfListCopiesOrderOrReshufflesBySize() throws IOException {
        // A separate Playlist read from the saved file, so the service holds a copy and not the
        // screen's list.
        Playlist copy = savedCopy();
        service.setPlaylist(copy);
        click(R.id.indicator_shuffle);
        // Shuffling gives the copy of equal size an order equal to the screen's, but in a list of
        // its own.
        assertNotSame(copy.shuffleOrder, Audio621236_PlaylistManager.getCurrentPlaylist().shuffleOrder);
        assertEquals(Audio621236_PlaylistManager.getCurrentPlaylist().shuffleOrder, copy.shuffleOrder);
        Playlist shorter = savedCopy();
        // Removing the fourth item leaves three tracks, so the sizes differ.
        shorter.items.remove(3);
        service.setPlaylist(shorter);
        menu(R.id.shuffle_mode_on);
        // The shorter copy gets its own order, a permutation of 0, 1 and 2.
        assertEquals(3, shorter.shuffleOrder.size());
        assertTrue(shorter.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
    }

    @Test
    public void repeatIndicatorCyclesAndIsStored() {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // The indicator cycles through the modes in declaration order from the first: clicks 1, 2
        // and 3 give values 1, 2 and 0.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            Playlist.RepeatMode mode = modes[(i + 1) % 3];
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(mode.name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(mode, service.getRepeatMode());
            ImageView icon = activity.findViewById(R.id.indicator_repeat);
            // Only the first click's mode, which repeats the current song, shows the repeat-one
            // icon.
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        tap(0);
        // Letting row 0 play past its length moves on to row 1.
        idleFor(AppHost.DURATION + 1000);
        assertEquals("Evening Theme", title());
        tap(3);
        // The last row ending with repeat off stops the service.
        idleFor(AppHost.DURATION + 1000);
        assertTrue(service.isStopped());
        menu(R.id.repeat_mode_single);
        tap(1);
        // With single-track repeat, row 1 starts again after it ends.
        idleFor(AppHost.DURATION + 1000);
        assertEquals("Evening Theme", title());
        assertTrue(service.isPlaying());
        menu(R.id.repeat_mode_all);
        tap(3);
        // With repeat all, the last row wraps to row 0.
        idleFor(AppHost.DURATION + 1000);
        assertEquals("Morning Theme", title());
    }

    @Test
    public void shareMenuSharesNowPlaying() {
        tap(2);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The shared text is "Listening to " plus the title and the address.
        assertEquals("Listening to Episode One " + EPISODE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackToasts() {
        menu(R.id.goto_current_track);
        // Nothing has been played yet.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingTrackShowsErrorAsTitle() {
        // Setting EPISODE as data source now throws, so the title shows the failure and the
        // service stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("gone"));
        tap(2);
        assertEquals("Unable to play Episode One", title());
        assertTrue(service.isStopped());
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 0);
        // The live stream starts and then reports an error 1000 ms in; after 2000 ms the title
        // shows the failure and pause is hidden.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.com:8000/live"), info);
        tap(3);
        idleFor(2000);
        assertEquals("Unable to play Live Radio", title());
        assertFalse(pauseShown());
    }

    /** PLAY of a track of the screen's list, sent to a service that holds no list. */
    private void playBeforeTheListIsHeld(int index) {
        Context app = RuntimeEnvironment.getApplication();
        // Drops the service's list so the PLAY arrives without the list it names.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.syvetro.hj.samiallah.extra.TRACK_INDEX", index);
        // The list id and a PendingIntent for the manager's load intent name the screen's list and
        // carry the way to load it.
        play.putExtra("com.syvetro.hj.samiallah.extra.PLAYLIST_ID",
                Audio621236_PlaylistManager.getCurrentPlaylist().playlistId);
        play.putExtra("com.syvetro.hj.samiallah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio621236_PlaylistManager.createLoadIntent(app, "Audio621236_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        pump();
    }

    @Test
    public void playIntentWaitsForItsListAndFallsBackToFirstTrack() {
        Context app = RuntimeEnvironment.getApplication();
        playBeforeTheListIsHeld(1);
        assertEquals("Evening Theme", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals("Evening Theme", title());
        // A PLAY with index 9, past the four tracks and with no list id, falls back to the first
        // track.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.syvetro.hj.samiallah.extra.TRACK_INDEX", 9));
        pump();
        assertEquals("Morning Theme", title());
    }

    /** With no saved list, the manager expands it and hands the service the expanded list. */
    @Test
    public void playIntentWaitsForAnExpandedList() {
        // Without the saved file the manager expands the list anew.
        activity.deleteFile("Audio621236_playlist.json");
        playBeforeTheListIsHeld(2);
        assertEquals("Episode One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    private Playlist savedCopy() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Loads the saved list file into a fresh Playlist on each call.
        loader.load(activity, "Audio621236_playlist.json");
        return new Playlist(loader, activity);
    }

    private android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return activity.getSharedPreferences("com.syvetro.hj.samiallah.AudioActivity", 0);
    }
}
