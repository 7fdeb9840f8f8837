/*
 * Keeps one process-wide atomic counter, so concurrent callers still get distinct codes.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so no two PendingIntents share one. The counter is
 * seeded from the clock because PendingIntents outlive the process.
 */
public final class IdGenerator {
    /**
     * Seconds masked to 30 bits, so the start is non-negative with about a billion increments
     * before the int wraps.
     */
    private static final AtomicInteger counter =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3fffffff));

    private IdGenerator() {
    }

    public static int next() {
        // The mask clears the sign bit, so after the int wraps the codes stay non-negative.
        return counter.incrementAndGet() & 0x7fffffff;
    }
}
