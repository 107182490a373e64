package com.lanretro.lib.msg;

import com.lanretro.lib.parser.JsonParser;

import java.util.Map;

/**
 * A message that keeps the bytes it was received with: encode() returns them unparsed.
 */
public class JsonMessage extends Message {

    private final byte[] data;

    protected JsonMessage(byte[] data, Map<String, Object> meta) {
        super(meta);
        this.data = data;
    }

    public static JsonMessage withMeta(byte[] data, Map<String, Object> meta) {
        return new JsonMessage(data, meta);
    }

    @Override
    public Object decode() {
        return JsonParser.parse(encode());
    }

    @Override
    public byte[] encode() {
        return data;
    }
}
