package com.lanretro.lib.util;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The string in double quotes, or null unquoted.
     */
    public static String doubleQuote(String s) {
        return s == null ? "null" : '"' + s + '"';
    }
}
