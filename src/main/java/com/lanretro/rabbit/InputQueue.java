/*
 * Consumes RabbitMQ deliveries through RabbitInputQueue's loop, decodes each into a Message with
 * its content type, body and headers, and puts it on the sink, counting each one as produced. The
 * sink is closed when the module terminates, before the parent's own cleanup runs.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.AMQP;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;

public class InputQueue extends RabbitInputQueue implements Module.Producer {

    private final Sink<Message> sink;
    private final Counter counter = new IntegerCounter("produced");

    public InputQueue(Settings config, Sink<Message> sink) {
        super(config);
        this.sink = ensure(sink);
    }

    @Override
    public void init() throws Exception {
        super.init();
        add(counter);
    }

    @Override
    protected void terminated() {
        sink.close();
        super.terminated();
    }

    /**
     * Never needs to wait, since handleDelivery below never returns false.
     */
    @Override
    protected void waitUntilReady() throws InterruptedException {
    }

    @Override
    protected boolean handleDelivery(QueueingConsumer.Delivery delivery) throws InterruptedException {
        AMQP.BasicProperties p = delivery.getProperties();
        Message msg = message(p.getContentType(), delivery.getBody(), p.getHeaders());
        // An undecodable body throws, which the parent turns into a reject without requeue, or a
        // dropped count when auto-ack is on.
        if (msg == null) throw invalidContent(p.getContentType());
        sink.put(contentEncoding(msg, p.getContentEncoding()));
        counter.inc();
        return true;
    }
}
