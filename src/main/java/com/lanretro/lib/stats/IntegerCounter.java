/*
 * Counts with an AtomicInteger, so inc and add called from several threads lose no updates.
 * toString prints name=value, for example successful=12.
 */
package com.lanretro.lib.stats;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe counter.
 */
public class IntegerCounter implements Counter {

    private final String name;
    private final AtomicInteger value = new AtomicInteger();

    public IntegerCounter(String name) {
        this.name = name;
    }

    @Override
    public void inc() {
        value.incrementAndGet();
    }

    @Override
    public void add(int n) {
        value.addAndGet(n);
    }

    @Override
    public String toString() {
        return name + '=' + value;
    }
}
