/*
 * A null list counts as empty.
 */
package com.lanretro.lib.util;

import java.util.List;

/**
 * List helpers.
 */
public final class Lists {

    private Lists() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
