package com.lanretro.lib.queue;

/**
 * What a module writes to.
 */
public interface Sink<T> {

    /**
     * Blocks while the sink is full.
     */
    void put(T item) throws InterruptedException;

    /**
     * Returns false, instead of waiting, when the sink is full.
     */
    boolean offer(T item);

    int remainingCapacity();

    /**
     * Ends the input: readers see the end behind what is already in the sink.
     */
    void close();
}
