/*
 * A running flag keeps start from queueing a second loop, which would double the tick rate.
 */
package com.mivorio.dev245803.app667242;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Reposts after each tick; stop removes the pending post, so no further tick follows.
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start, not at once.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    /** Drops the pending tick. The caller restores what the ticks changed. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
