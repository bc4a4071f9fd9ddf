/*
 * Repeats a caller's task on a Handler bound to the main looper: start() posts tick once, and tick
 * runs the task and then reposts itself, so the task runs every 500 ms until stop() removes the
 * pending post.
 */
package com.ralsavel.dzikirdandoamp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every 500 ms on the main thread from start() until stop(). */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Does nothing when already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once, and the running check
            // keeps a second start() from queueing a second tick, which would double the rate.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
