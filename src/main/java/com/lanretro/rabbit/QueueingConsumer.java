package com.lanretro.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues the deliveries of a channel for a thread that takes them with nextDelivery().
 */
class QueueingConsumer extends DefaultConsumer {

    /**
     * Deliveries, and last the shutdown signal or cancellation that ended them.
     */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    QueueingConsumer(Channel channel) {
        super(channel);
    }

    @Override
    public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        queue.add(new Delivery(envelope, properties, body));
    }

    @Override
    public void handleShutdownSignal(String tag, ShutdownSignalException e) {
        queue.add(e);
    }

    @Override
    public void handleCancel(String tag) {
        queue.add(new ConsumerCancelledException());
    }

    /**
     * Blocks for the next delivery. After the channel shuts down it throws that
     * ShutdownSignalException, and after the broker cancels the consumer a
     * ConsumerCancelledException.
     */
    Delivery nextDelivery() throws InterruptedException {
        final Object next = queue.take();
        if (next instanceof RuntimeException) {
            throw (RuntimeException) next;
        }
        return (Delivery) next;
    }

    static final class Delivery {

        private final Envelope envelope;
        private final AMQP.BasicProperties properties;
        private final byte[] body;

        Delivery(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            this.envelope = envelope;
            this.properties = properties;
            this.body = body;
        }

        Envelope getEnvelope() {
            return envelope;
        }

        AMQP.BasicProperties getProperties() {
            return properties;
        }

        byte[] getBody() {
            return body;
        }
    }
}
