package com.mivorio.ringtonegamehago;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that two PendingIntents
 * that differ only in their extras are never merged by the system.
 */
public final class PendingIntentIds {
    /**
     * Seeded from the clock (seconds), so a restarted process does not start again at the codes of
     * PendingIntents that an earlier process left registered.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3fffffffL));

    private PendingIntentIds() {
    }

    public static int next() {
        return nextId.getAndIncrement() & 0x7fffffff;
    }
}
