/*
 * Hands out request codes from one process-wide atomic counter, so callers on different threads
 * never get the same code.
 */
package com.garnerix.djremixkawenimerry;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents for the
 * same component are never matched and reused.
 */
public class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(0);

    /**
     * @return a request code not given out before
     */
    public static int next() {
        // The first code is 1, and the count starts again in a new process.
        return lastCode.incrementAndGet();
    }
}
