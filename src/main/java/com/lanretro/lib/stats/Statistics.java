/*
 * Keeps counters in a CopyOnWriteArrayList, so toString can iterate while other threads add
 * counters. The output follows the order in which counters were added.
 */
package com.lanretro.lib.stats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The counters of a module, printed as messages=3, bytes=120.
 */
public class Statistics {

    private final List<Counter> counters = new CopyOnWriteArrayList<>();

    public void add(Counter counter) {
        counters.add(counter);
    }

    @Override
    public String toString() {
        return counters.stream().map(Object::toString).collect(Collectors.joining(", "));
    }
}
