/*
 * Lets a test run AsyncTasks on real threads and then wait for them. Tasks handed over by
 * AsyncTask are counted under this object's monitor and run on a cached thread pool, and each
 * finishing task wakes any waiter. awaitIdle alternates between waiting for that count to reach
 * zero and idling the main looper, until a round ends with no task pending.
 */
package com.ixsario.music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs AsyncTask.doInBackground on real background threads but lets the test wait for them:
 * install() once per test, then awaitIdle() drains background work and the main looper
 * (onPostExecute / onProgressUpdate are posted to the main looper).
 */
public final class BackgroundTasks implements Executor {
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Guarded by this object's monitor. It is raised before a task is queued and lowered in
     * finally, so a task that throws still counts as done.
     */
    private int pending;

    public static BackgroundTasks install() {
        BackgroundTasks t = new BackgroundTasks();
        ShadowPausedAsyncTask.overrideExecutor(t);   // reset by Robolectric after each test
        return t;
    }

    @Override
    public synchronized void execute(Runnable r) {
        pending++;
        pool.execute(() -> {
            try {
                r.run();
            } finally {
                synchronized (BackgroundTasks.this) {
                    pending--;
                    BackgroundTasks.this.notifyAll();
                }
            }
        });
    }

    /** Wait (up to timeoutMs) until no task is running and the main looper is idle. */
    public void awaitIdle(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (this) {
                while (pending > 0) {
                    long left = deadline - System.currentTimeMillis();
                    // The deadline is set once per call, so repeated rounds of waiting cannot
                    // extend the total timeout.
                    if (left <= 0) throw new AssertionError("background tasks still running");
                    wait(left);
                }
            }
            // Idling runs outside the lock, so finishing tasks can still lower pending. Results
            // posted to the looper may start new tasks, which is why the outer loop repeats.
            shadowOf(Looper.getMainLooper()).idle();   // may start more tasks
            synchronized (this) {
                // The method returns only when idling started no new task; otherwise it waits
                // again.
                if (pending == 0) return;
            }
        }
    }
}
