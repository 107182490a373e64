package com.lanretro.lib.util;

/**
 * Two values: a name and the value that goes with it.
 */
public class Pair<A, B> {

    public final A name;
    public final B value;

    public Pair(A name, B value) {
        this.name = name;
        this.value = value;
    }
}
