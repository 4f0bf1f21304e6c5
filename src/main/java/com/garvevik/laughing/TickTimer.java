/*
 * Keeps one runnable, fixed at construction, in a final field.
 */
package com.garvevik.laughing;

/**
 * Holds the runnable to run on each tick.
 */
final class TickTimer {
    private final Runnable tick;

    TickTimer(Runnable tick) {
        this.tick = tick;
    }
}
