package com.lanretro.lib.stats;

/**
 * A named count, printed as name=value.
 */
public interface Counter {

    void inc();

    void add(int n);
}
