package com.lanretro.lib.msg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

/**
 * A message body with its metadata (the AMQP headers). The body is decoded to maps, lists,
 * strings and numbers, and encoded as JSON.
 */
public abstract class Message {

    /**
     * The end of input: what a closed queue hands its reader last.
     */
    public static final Message Shutdown = new Message(null) {
        @Override
        public Object decode() {
            return null;
        }

        @Override
        public String toString() {
            return "Shutdown";
        }
    };

    private static final ObjectMapper json = new ObjectMapper();

    private final Map<String, Object> metadata;

    protected Message(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }

    public Object metadata(String key) {
        return metadata(key, null);
    }

    public Object metadata(String key, Object def) {
        final Object value = metadata == null ? null : metadata.get(key);
        return value == null ? def : value;
    }

    public abstract Object decode();

    /**
     * The body as JSON.
     */
    public byte[] encode() {
        try {
            return json.writeValueAsBytes(decode());
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        return (Map<String, Object>) decode();
    }

    public Object get(String field) {
        return toMap().get(field);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + metadata + ": " + decode();
    }
}
