/*
 * Wraps a body that is already made of plain objects; decode returns it unchanged, and Message's
 * encode writes it as JSON. withMeta accepts only a map body, while message accepts any object.
 */
package com.lanretro.lib.msg;

import java.util.Map;

/**
 * A message whose body is already decoded.
 */
public class SimpleMessage extends Message {

    private final Object body;

    private SimpleMessage(Object body, Map<String, Object> meta) {
        super(meta);
        this.body = body;
    }

    public static SimpleMessage withMeta(Map<String, Object> body, Map<String, Object> meta) {
        return new SimpleMessage(body, meta);
    }

    public static SimpleMessage message(Object body, Map<String, Object> meta) {
        return new SimpleMessage(body, meta);
    }

    @Override
    public Object decode() {
        return body;
    }
}
