/*
 * Hands out increasing int ids from an atomic counter shared by the whole process.
 */
package com.garvevik.laughing;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * A new id on every call, for request codes that must not collide.
     */
    static int nextId() {
        // The first id is 1. Concurrent callers never get the same value until the counter wraps
        // past Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
