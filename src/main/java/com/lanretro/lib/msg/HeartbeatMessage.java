package com.lanretro.lib.msg;

/**
 * What a queue with a heartbeat hands a reader that has waited that long for nothing.
 */
public class HeartbeatMessage extends Message {

    public HeartbeatMessage() {
        super(null);
    }

    @Override
    public Object decode() {
        return null;
    }
}
