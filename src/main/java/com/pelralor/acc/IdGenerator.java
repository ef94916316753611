package com.pelralor.acc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, one fresh code per call. The counter starts from the clock,
 * so a new process does not reuse the codes of PendingIntents left by an earlier one.
 */
public final class IdGenerator {

    private static final AtomicInteger next =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement() & Integer.MAX_VALUE;
    }
}
