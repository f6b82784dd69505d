/*
 * Launches the app through AppHost under Robolectric and checks the toolbar, the theme-derived
 * tints, the m:ss time labels and the paused blinking of the current time. Tests act by clicking
 * views or sending local broadcasts, then call AppHost.pump() so services and background work
 * settle before they assert. Blink timing is checked by advancing the main looper's clock in 500
 * ms steps.
 */
package com.syvetro.hj.samiallah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The base activity and the small helpers, seen on the running screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** The layout's toolbar is the action bar, titled, without Up (no parent activity). */
    @Test
    public void startsWithToolbarTitle() {
        Audio621236 activity = AppHost.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Audio", toolbar.getTitle().toString());
        // The DISPLAY_HOME_AS_UP bit of the display options must be clear.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * The controls take the toolbar colour; buttons get the colour readable on it, the idle
     * indicators a dimmed one.
     */
    @Test
    public void tintsFollowTheme() {
        Audio621236 activity = AppHost.launch().get();
        // The value the controls' background is expected to show. Buttons and time text are
        // expected white, which getForegroundColor gives for a colour with luminance of at most
        // 0.5.
        int primary = 0xFF3F51B5;
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.time_current)).getCurrentTextColor());
        // The idle indicator must be neither the plain foreground nor the background, as a blend
        // of the two would be.
        PorterDuffColorFilter idle = (PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        assertNotEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), idle);
        assertNotEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), idle);
    }

    /** Total and current time read m:ss; seconds are cut, not rounded, and padded. */
    @Test
    public void timeLabelsReadMinutesSeconds() {
        Audio621236 activity = AppHost.launch().get();
        playFirstTrack(activity);
        // AppHost reports 125000 ms for every source: 125 s, shown as 2:05.
        assertEquals("2:05", AppHost.text(activity.getWindow().getDecorView(), R.id.time_total));
        Intent moved = new Intent("com.syvetro.hj.samiallah.broadcast.POSITION_CHANGED");
        // 659999 ms becomes 659 s by integer division, i.e. 10 min 59 s; rounding would have shown
        // 11:00.
        moved.putExtra("com.syvetro.hj.samiallah.extra.SEEK_POSITION", 659999);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(moved);
        // Delivers the broadcast and lets the screen update before reading the label.
        AppHost.pump();
        assertEquals("10:59", AppHost.text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    /** Paused, the time label flips each interval; play and stop end it, visible. */
    @Test
    public void pausedTimeBlinksUntilPlayOrStop() {
        Audio621236 activity = AppHost.launch().get();
        View time = activity.findViewById(R.id.time_current);
        playFirstTrack(activity);
        activity.findViewById(R.id.pause).performClick();
        AppHost.pump();
        // Each after() advances the clock 500 ms, so the label is hidden after the first interval
        // and shown again after the second.
        assertEquals(View.INVISIBLE, after(500, time));
        assertEquals(View.VISIBLE, after(500, time));
        activity.findViewById(R.id.play).performClick();
        AppHost.pump();
        // Resuming play must stop the blinking with the label shown.
        assertStaysVisible(time);

        // A second pause restarts the blinking, so stop is tested while the label is hidden.
        activity.findViewById(R.id.pause).performClick();
        AppHost.pump();
        assertEquals(View.INVISIBLE, after(500, time));
        // Stop is chosen from the options menu, not from a button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertStaysVisible(time);
    }

    /**
     * Four 500 ms steps, two seconds in all, which would catch at least one flip if the blinking
     * went on.
     */
    private static void assertStaysVisible(View view) {
        for (int i = 0; i < 4; i++) assertEquals(View.VISIBLE, after(500, view));
    }

    private static int after(long millis, View view) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return view.getVisibility();
    }

    private static void playFirstTrack(Audio621236 activity) {
        // The row is taken from the track list after AppHost lays it out, so position 0 is the
        // first track.
        AppHost.row(activity, 0).performClick();
        AppHost.pump();
    }
}
