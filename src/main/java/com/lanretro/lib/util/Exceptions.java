package com.lanretro.lib.util;

/**
 * Exception helpers.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * The type and message of an exception and of its causes, on one line.
     */
    public static String details(Throwable e) {
        final StringBuilder sb = new StringBuilder(e.toString());
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            sb.append("; caused by: ").append(cause);
        }
        return sb.toString();
    }
}
