package com.lanretro.lib.parser;

/**
 * Thrown for bytes that are not JSON.
 */
public class JsonParseException extends RuntimeException {

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
