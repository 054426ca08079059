/*
 * One process-wide atomic counter, starting at 1, supplies the codes, so callers on different
 * threads never receive the same code.
 */
package com.pribevia.radioapp;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a new one at each call, so no two intents share one. */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
