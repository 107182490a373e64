package com.lanretro.lib.msg;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A plain text message: decode() is the UTF-8 text and encode() its bytes.
 */
public class TextMessage extends Message {

    private final byte[] data;

    private TextMessage(byte[] data, Map<String, Object> meta) {
        super(meta);
        this.data = data;
    }

    public static TextMessage withMeta(byte[] data, Map<String, Object> meta) {
        return new TextMessage(data, meta);
    }

    @Override
    public Object decode() {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] encode() {
        return data;
    }
}
