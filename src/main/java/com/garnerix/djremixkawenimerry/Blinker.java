/*
 * Keeps one self-rescheduling runnable on a main-thread Handler: start posts it after one
 * interval, each run calls blink and then posts itself again, and stop removes it.
 */
package com.garnerix.djremixkawenimerry;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread, from start() until stop().
 */
public class Blinker {

    /** Time between two runs, in milliseconds */
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable blink;

    /** Runs the blink and schedules the next run */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Posted after the blink, so the 500 ms gap runs from the end of one run to the start
            // of the next.
            handler.postDelayed(this, INTERVAL);
        }
    };

    /**
     * @param blink -- runnable to run on each blink
     */
    public Blinker(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Start blinking. A second start does not add a second loop.
     */
    public void start() {
        // The first run comes one interval after start, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    /**
     * Stop blinking: pending runs are removed.
     */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
