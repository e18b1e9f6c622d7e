/*
 * Repeats an action on the main looper: tick runs the action, then reposts itself after interval
 * milliseconds while running is true. Clearing running therefore ends the cycle once the current
 * run returns.
 */
package com.ixsario.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The owner starts it by
 * posting tick and stops it by removing tick.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable tick;
    boolean running;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
