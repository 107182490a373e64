package com.lanretro.lib.queue;

/**
 * What a module reads from.
 */
public interface Source<T> {

    /**
     * Blocks until there is something to read.
     */
    T get() throws InterruptedException;
}
