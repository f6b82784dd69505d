package com.syvetro.hj.samiallah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so one never replaces another.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    /**
     * A new code each call.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
