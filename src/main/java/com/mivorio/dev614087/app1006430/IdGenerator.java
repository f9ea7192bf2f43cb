/*
 * Starts from the clock's low bits, so the codes differ between runs, then counts up atomically
 * across threads.
 */
package com.mivorio.dev614087.app1006430;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call, so pending intents never replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0xffffff));

    private IdGenerator() {
    }

    static int next() {
        return NEXT.incrementAndGet();
    }
}
