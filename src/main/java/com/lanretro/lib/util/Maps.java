package com.lanretro.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public final class Maps {

    private Maps() {
    }

    /**
     * A new mutable map holding one entry.
     */
    public static <K, V> Map<K, V> create(K key, V value) {
        final Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
