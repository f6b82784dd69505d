package com.syvetro.hj.samiallah;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats an action on the main thread every intervalMillis. The owner posts runnable and sets
 * running; each run does the action and posts the next until stop().
 */
public class BlinkController {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long intervalMillis = 500L;
    public boolean running;

    public BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) handler.postDelayed(this, intervalMillis);
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
