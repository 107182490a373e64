/*
 * Base for modules that consume a RabbitMQ queue on a dedicated thread, passing each delivery to a
 * subclass's handleDelivery. run() opens a channel, sets up a consumer and loops over deliveries,
 * reconnecting after I/O or channel-shutdown errors with a pause of recoveryInterval between
 * attempts. With auto-ack the broker treats each delivery as done on receipt, so refusals and
 * failures can only be counted as dropped; otherwise each delivery is acked, requeued or rejected
 * according to the handler's result.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;
import com.lanretro.lib.util.Exceptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class RabbitInputQueue extends RabbitModule {

    private static final Logger logger = LoggerFactory.getLogger(RabbitInputQueue.class);

    /**
     * Read once at construction; it decides both the consume mode requested from the broker and
     * whether consume or consumeAndAck handles deliveries.
     */
    private final boolean autoAck;

    private final Counter messages = new IntegerCounter("messages");
    private final Counter bytes = new IntegerCounter("bytes");
    private final Counter dropped = new IntegerCounter("dropped");

    protected RabbitInputQueue(Settings config) {
        super(config);
        this.autoAck = config.get(AutoAck, AUTO_ACK);
    }

    @Override
    public void init() throws Exception {
        super.init();
        add(messages);
        add(bytes);
        add(dropped);
    }

    /**
     * Returns false when the message cannot be taken now, and may throw to mark the message as
     * bad.
     */
    protected abstract boolean handleDelivery(QueueingConsumer.Delivery delivery) throws InterruptedException;

    /**
     * Called after a refused message is requeued, so the subclass can block until it can accept
     * messages again.
     */
    protected abstract void waitUntilReady() throws InterruptedException;

    static final InvalidMessageException invalidContent(String type) {
        return new InvalidMessageException(String.format("Invalid content-type: %s", type));
    }

    static final InvalidMessageException missingHeader(String header) {
        return new InvalidMessageException(String.format("Missing %s header", header));
    }

    protected final void run(Thread thread) throws InterruptedException {
        int count = 0;
        Channel channel = null;
        try {
            do {
                try {
                    channel = createChannel();
                    QueueingConsumer consumer = createConsumer(channel);

                    // Deliveries are handled one at a time on this thread; messages counts each
                    // delivery handled without a thrown error, including dropped or requeued ones.
                    while (!thread.isInterrupted()) {
                        if (autoAck) {
                            consume(consumer.nextDelivery());
                        } else {
                            consumeAndAck(channel, consumer.nextDelivery());
                        }
                        messages.inc();
                    }
                } catch (IOException | ShutdownSignalException e) {
                    closeChannel(channel);
                    // Logs the first failure and then every tenth; count grows only when a retry
                    // will follow, so attempts 0, 10 and 20 are logged.
                    if (count % 10 == 0) {
                        logger.warn("'{}' has been killed: {}", name, Exceptions.details(e));
                        if (logger.isDebugEnabled()) {
                            logger.debug("'{}' has been killed (with full stack trace)",
                                    name, e);
                        }
                    }
                    if (recoveryInterval > 0) {
                        Thread.sleep(recoveryInterval);  // wait here and try again
                        count += 1;
                    } else {
                        // With no recovery interval, the thread sets its own interrupt flag and
                        // stops consuming.
                        thread.interrupt();  // don't recover, interrupt this thread
                        return;
                    }
                } catch (Error e) {
                    // Errors such as OutOfMemoryError start an abnormal exit instead of a
                    // reconnect.
                    initiateAbnormalExit("RabbitInputQueue error: %s", Exceptions.details(e));
                }
            } while (!thread.isInterrupted());
        } catch (ConsumerCancelledException e) {
            // A cancelled consumer ends the thread rather than reconnecting.
            logger.warn("'{}' received consumer cancelled exception", name);
        } finally {
            closeChannel(channel);
        }
    }

    private QueueingConsumer createConsumer(Channel channel) throws IOException {
        QueueingConsumer consumer = new QueueingConsumer(channel);
        // With a Queue setting, the queue and exchange are declared and bound with the routing
        // keys, and the consumer reads the queue that bind returns; otherwise it reads an existing
        // queue named after the module.
        if (config.contains(Queue)) {
            String queue = declareQueue(channel);
            String exchange = declareExchange(channel);
            channel.basicConsume(bind(channel, queue, exchange, routingKeys(config)), autoAck, consumer);
        } else {
            channel.basicConsume(name, autoAck, consumer);
        }
        return consumer;
    }

    private void consumeAndAck(Channel channel, QueueingConsumer.Delivery delivery) throws InterruptedException, IOException {
        byte[] data = delivery.getBody();
        if (logger.isTraceEnabled()) {
            if (data != null) {
                logger.trace("consumeAndAck - '{}' meta: {}\ndata: {}", name, delivery.getProperties(),
                        new String(data, StandardCharsets.UTF_8));
            } else {
                logger.trace("consumeAndAck - '{}' meta: {}", name, delivery.getProperties());
            }
        }
        try {
            if (handleDelivery(delivery)) {
                if (data != null) {
                    bytes.add(data.length);
                }
                // Acks only this delivery tag (multiple is false), and bytes are counted only for
                // handled bodies.
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
            } else {
                logger.warn("consumeAndAck - '{}' busy: unable to process message: {}",
                        name, delivery.getProperties());
                // A refused message is requeued, and the loop waits for the subclass to be ready
                // before taking the next delivery.
                channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, true);
                waitUntilReady();
            }
        } catch (InterruptedException | IOException e) {
            // Interruption and channel errors are passed to run(), which stops or reconnects; the
            // broker redelivers an unacked delivery once its channel closes.
            throw e;
        } catch (Exception e) {
            logger.warn(String.format("consumeAndAck - '%s' failed to handle message: %s", name,
                    delivery.getProperties()), e);
            // Any other handler failure rejects without requeue, so a bad message is not
            // redelivered endlessly.
            channel.basicReject(delivery.getEnvelope().getDeliveryTag(), false);
        }
    }

    private void consume(QueueingConsumer.Delivery delivery) throws InterruptedException {
        byte[] data = delivery.getBody();
        if (logger.isTraceEnabled()) {
            if (data != null) {
                logger.trace("consume - '{}' meta: {}, data: {}", name, delivery.getProperties(),
                        new String(data, StandardCharsets.UTF_8));
            } else {
                logger.trace("consume - '{}' meta: {}", name, delivery.getProperties());
            }
        }
        try {
            if (handleDelivery(delivery)) {
                if (data != null) {
                    bytes.add(data.length);
                }
            } else {
                // With auto-ack the broker has already let the message go, so a refusal can only
                // be counted.
                dropped.inc();
                logger.warn("consume - '{}' busy, dropped: {}", name, delivery.getProperties());
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            dropped.inc();
            logger.warn(String.format("consume - '%s' failed to handle: %s", name,
                    delivery.getProperties()), e);
        }
    }

    private void halt(Error e) {
        try {
            logger.error("{} thread had an error; terminating application", name, e);
        } catch (Throwable ignored) {
            // exit even if logging fails
        }
        System.exit(1);
    }
}
