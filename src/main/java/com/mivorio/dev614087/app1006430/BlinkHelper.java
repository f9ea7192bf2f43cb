/*
 * A main-looper Handler reposts the same Runnable after each run, so the task repeats until stop
 * removes it. The first run comes 500 ms after start, not at once.
 */
package com.mivorio.dev614087.app1006430;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped; two runs make one blink.
 */
final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance each time, which removeCallbacks relies on to find the pending
     * post.
     */
    private final Runnable tick;

    BlinkHelper(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                BlinkHelper.this.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    // Starting while already running keeps a single cycle going.
    void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
    }

    void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
