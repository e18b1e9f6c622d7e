/*
 * Atomic increments give each caller a distinct number starting at 1, even when threads call next
 * at the same time.
 */
package com.ixsario.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out numbers that are unique while the process runs, used as PendingIntent request codes.
 */
final class UniqueId {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueId() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
