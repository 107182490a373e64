package com.lanretro.lib.flex;

/**
 * A setting that is missing or of the wrong kind; the message names its scoped key.
 */
public class BadValueException extends RuntimeException {

    public BadValueException(String message) {
        super(message);
    }
}
