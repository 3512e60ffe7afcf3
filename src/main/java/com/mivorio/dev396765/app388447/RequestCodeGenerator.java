/*
 * Hands out process-wide request codes that never repeat while the process lives.
 */
package com.mivorio.dev396765.app388447;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call gives a new code, so two PendingIntents
 * for the same service are never matched and merged by the system.
 */
public class RequestCodeGenerator {
    /**
     * Atomic, so two threads calling next() at once still get different codes; the first code is
     * 1.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
