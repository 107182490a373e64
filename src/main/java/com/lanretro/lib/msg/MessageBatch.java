package com.lanretro.lib.msg;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A batch of message objects, encoded as one JSON array, with empty metadata.
 */
public class MessageBatch extends Message {

    private final List<Map<String, Object>> messages;

    public MessageBatch(List<Map<String, Object>> messages) {
        super(Collections.emptyMap());
        this.messages = messages;
    }

    public int size() {
        return messages.size();
    }

    /**
     * Called once the batch is published. Each message in it was acked by its input when it was
     * queued, so nothing is held back for it here.
     */
    public void ack() {
    }

    @Override
    public Object decode() {
        return messages;
    }
}
