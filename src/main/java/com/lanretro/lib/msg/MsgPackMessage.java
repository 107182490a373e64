/*
 * Unpacks a MessagePack body when the message is made into the plain types the JSON path yields:
 * maps, lists, strings, numbers, booleans and null. decode returns that tree as is. The inherited
 * encode writes the tree out as JSON with Jackson.
 */
package com.lanretro.lib.msg;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A MessagePack message, decoded when it is made; encode() gives its JSON.
 */
public class MsgPackMessage extends Message {

    private final Object body;

    private MsgPackMessage(Object body, Map<String, Object> meta) {
        super(meta);
        this.body = body;
    }

    public static MsgPackMessage withMeta(byte[] data, Map<String, Object> meta) {
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data)) {
            // unpackValue reads a single value from the data.
            return new MsgPackMessage(toObject(unpacker.unpackValue()), meta);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object toObject(Value value) {
        switch (value.getValueType()) {
            case NIL:
                return null;
            case BOOLEAN:
                return value.asBooleanValue().getBoolean();
            case INTEGER:
                // Integers in int range become Integer and larger ones Long: 5 gives Integer 5,
                // and 3000000000 gives Long.
                return value.asIntegerValue().isInIntRange()
                        ? (Object) value.asIntegerValue().toInt() : (Object) value.asIntegerValue().toLong();
            case FLOAT:
                return value.asFloatValue().toDouble();
            case STRING:
                return value.asStringValue().asString();
            case ARRAY:
                final List<Object> list = new ArrayList<>();
                for (Value item : value.asArrayValue()) {
                    list.add(toObject(item));
                }
                return list;
            case MAP:
                final Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet()) {
                    // Keys are turned into strings with String.valueOf, so an integer key 1
                    // becomes "1" and a nil key becomes "null". Keys that collide after this
                    // conversion keep the last value, and LinkedHashMap keeps the order of the
                    // data.
                    map.put(String.valueOf(toObject(entry.getKey())), toObject(entry.getValue()));
                }
                return map;
            default:
                // binary values become bytes; asRawValue() throws on an extension value
                return value.asRawValue().asByteArray();
        }
    }

    @Override
    public Object decode() {
        return body;
    }
}
