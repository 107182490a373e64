/*
 * Parses JSON bytes with one shared Jackson ObjectMapper and turns any IOException into the
 * unchecked JsonParseException.
 */
package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads JSON into maps, lists, strings, numbers and booleans.
 */
public final class JsonParser {

    private static final ObjectMapper mapper = new ObjectMapper();

    private JsonParser() {
    }

    public static Object parse(byte[] data) throws JsonParseException {
        try {
            // With Object.class as the target, Jackson's defaults give LinkedHashMap for objects,
            // ArrayList for arrays, and String, Number or Boolean for scalars.
            return mapper.readValue(data, Object.class);
        } catch (IOException e) {
            throw new JsonParseException(e.getMessage(), e);
        }
    }
}
