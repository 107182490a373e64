/*
 * Groups messages from the source into MessageBatch objects for OutputQueue's publish loop, which
 * calls next() repeatedly and publishes each result. Each call collects message maps until
 * batch_size is reached or the batch_timeout deadline has passed, using heartbeats only as a
 * chance to flush. On shutdown a partial batch is returned first, and Message.Shutdown on the
 * following call.
 */
package com.lanretro.rabbit;

import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BatchingOutputQueue extends OutputQueue {

    private final int batchSize;
    private final int batchTimeout;

    public BatchingOutputQueue(Settings config, Source<Message> source) {
        super(config, source);

        this.batchSize = config.get("batch_size", 100);
        this.batchTimeout = config.get("batch_timeout", 1000);

        if (batchSize < 10 || batchSize > 1000) {
            throw new IllegalArgumentException(
                    String.format("Illegal batch_size: %,d. The valid range is [10, 1000]",
                            batchSize));
        }

        if (batchTimeout < 10 || batchTimeout > 60000) {
            throw new IllegalArgumentException(
                    String.format("Illegal batch_timeout: %,d. The valid range is [10, 60000] milliseconds",
                            batchTimeout));
        }
    }

    /**
     * Set once the shutdown message is seen, so the call after a final partial batch still returns
     * Message.Shutdown and ends the run loop.
     */
    private boolean shutdown;

    @Override
    protected Message next() throws InterruptedException {
        if (shutdown) return Message.Shutdown;

        List<Map<String, Object>> col = new ArrayList<>(batchSize);
        // The deadline counts from the start of this call; with the default 1000 ms, 40 messages
        // arriving over a second give a 40-item batch at the first heartbeat after the deadline,
        // or 41 items if a message comes first.
        long timeout = System.currentTimeMillis() + batchTimeout;

        do {
            Message msg = source.get();
            long now = System.currentTimeMillis();
            if (msg instanceof HeartbeatMessage) {
                if (now >= timeout) {
                    if (!col.isEmpty()) {
                        return new MessageBatch(col);
                    } else {
                        // An empty batch is never published; the deadline restarts so an idle
                        // queue keeps waiting.
                        timeout = System.currentTimeMillis() + batchTimeout;
                    }
                }
            } else if (msg == Message.Shutdown) {
                shutdown = true;
                return col.isEmpty() ? Message.Shutdown : new MessageBatch(col);
            } else {
                col.add(msg.toMap());
                if (now >= timeout || col.size() >= batchSize) return new MessageBatch(col);
            }
        } while (true);
    }
}
