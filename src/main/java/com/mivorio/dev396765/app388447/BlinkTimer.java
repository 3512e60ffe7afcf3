/*
 * Schedules the given tick on the main looper every 500 ms. start posts a Runnable that runs the
 * tick and then posts itself again, and stop removes that Runnable; the running flag ties the two
 * together.
 */
package com.mivorio.dev396765.app388447;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period between start() and stop(). The tick touches
 * views, so it always runs on the main looper. A start() while running keeps the one running
 * timer instead of stacking a second one.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLISECONDS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Each period counts from the end of the previous tick, so a slow tick stretches the
            // gap.
            handler.postDelayed(this, PERIOD_MILLISECONDS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start(), not at once.
            handler.postDelayed(repeater, PERIOD_MILLISECONDS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
