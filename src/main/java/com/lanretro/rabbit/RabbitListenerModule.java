/*
 * Consumes a RabbitMQ queue and rebinds it after the connection is lost. The run loop holds a lock
 * while it opens a channel and declares, binds and consumes the configured queue, sleeping between
 * failed attempts, then waits on a condition. Both init and an unexpected shutdown signal call
 * reconnect to signal that condition, which sends the loop back to bind again. The channel field
 * is shared by that loop and by the reply and acknowledgement helpers that subclasses call from
 * delivery callbacks.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Pair;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitListenerModule extends RabbitModule implements Consumer {

    private static final Logger logger = LoggerFactory.getLogger(RabbitListenerModule.class);

    private final Lock lock = new ReentrantLock();
    /**
     * Guarded by lock: run awaits it after a successful bind and reconnect signals it. Because run
     * holds the lock through binding and retry sleeps, reconnect blocks until run reaches the
     * await.
     */
    private final Condition lostRabbit = lock.newCondition();

    /**
     * Replaced on each successful bind; replyTo, ack, reject and pushBack act on whichever channel
     * is current, and delivery tags only mean something on the channel that delivered them.
     */
    protected Channel channel;

    /**
     * When true, the broker counts messages as acknowledged on delivery, so ack, reject and
     * pushBack do nothing.
     */
    protected final boolean autoAck;
    protected final com.rabbitmq.client.Consumer callback;

    /**
     * The constructor just for inheriting.
     * @param config the module config
     */
    public RabbitListenerModule(Settings config) {
        super(config);
        this.autoAck = config.get(AutoAck, Boolean.TRUE);
        // With this as the callback, the handle methods below receive the deliveries.
        this.callback = this;
    }

    public RabbitListenerModule(Settings config, com.rabbitmq.client.Consumer callback) throws IOException {
        super(config);
        this.callback = callback;
        this.autoAck = config.get(AutoAck, Boolean.TRUE);
        this.channel = createChannel();
        final String queue = config.getString(Queue);
        // Declares the queue as non-durable, non-exclusive and auto-deleted, then consumes it with
        // the module name as consumer tag, all at construction rather than in run.
        channel.queueDeclare(queue, false, false, true, null);
        channel.basicConsume(queue, autoAck, name, callback);
        if (logger.isInfoEnabled()) {
            logger.info("{} callback using {}", name, queue);
        }
    }

    @Override
    public void init() throws Exception {
        super.init();
        // The signal only has an effect if the run loop is already waiting on the condition.
        reconnect();
    }

    /**
     * Opens a new channel, declares queue and exchange from their sub-settings or the top-level
     * keys, binds every routing key, then consumes with a broker-chosen consumer tag.
     */
    private Channel bindCallbackQueue(Settings config) throws IOException {
        this.channel = createChannel();
        // Arguments evaluate left to right, so the queue is declared before the exchange, and bind
        // returns the queue name to consume.
        channel.basicConsume(
                bind(channel,
                     declareQueue(channel),
                     declareExchange(channel),
                     routingKeys(config)),
                    autoAck, callback);
        if (logger.isInfoEnabled()) {
            logger.info("{} listens on {}", name, config);
        }
        return channel;
    }

    @Override
    protected void run(Thread thread) throws InterruptedException {
        try {
            // Each pass binds once, then waits for loss; the method ends only through an
            // interrupt, a ConsumerCancelledException or an InterruptedException.
            while (thread.isInterrupted() == false) {
                lock.lock();
                // Only the first failure in a series of retries is logged.
                int attempt = 0;
                try {
                    for (; ; ) {
                        if (thread.isInterrupted()) {
                            break;
                        }
                        try {
                            this.channel = bindCallbackQueue(config);
                            if (logger.isInfoEnabled()) {
                                logger.info("'{}' rabbit has been found", name);
                            }
                            break;
                        } catch (IOException|ShutdownSignalException e) {
                            // A recovery interval of zero or less disables retries: the loop ends
                            // as if interrupted, and the finally block closes the channel.
                            if (recoveryInterval <= 0) {
                                throw new InterruptedException();
                            }
                            attempt++;
                            if (attempt == 1) {
                                logger.warn("'{}' unable to reconnect, exception: {}",
                                        name, e.getMessage());
                            }
                            // The interval is in milliseconds, so the default of 10 seconds gives
                            // a 10000 ms pause; the lock stays held while sleeping.
                            Thread.sleep(recoveryInterval);
                        }
                    }
                    // Releases the lock while waiting so reconnect can signal; on wake-up the
                    // outer loop binds a fresh channel.
                    lostRabbit.await();
                    logger.warn("'{}' rabbit has been lost", name);
                } finally {
                    lock.unlock();
                }
            }
        } catch (ConsumerCancelledException e) {
            logger.warn("'{}' received consumer cancelled exception: {}", name, e.getMessage());
        } finally {
            if (logger.isInfoEnabled()) {
                logger.info("'{}' has terminated", name);
            }
            closeChannel(channel);
        }
    }

    private void reconnect() {
        lock.lock();
        try {
            lostRabbit.signal();
        } finally {
            lock.unlock();
        }
    }

    public void handleConsumeOk(String tag) {
        logger.info("{} handleConsumeOk: {}", name, tag);
    }

    public void handleCancelOk(String tag) {
        logger.info("{} handleCancelOk: {}", name, tag);
    }

    public void handleCancel(String tag) throws IOException {
        logger.info("{} handleCancel: {}", name, tag);
    }

    public void handleShutdownSignal(String tag, ShutdownSignalException e) {
        if (logger.isInfoEnabled()) {
            logger.info("{} got shutdown signal: {}", name, tag);
        }
        // Only unexpected closes while running trigger a rebind; closes the application requested,
        // such as the final closeChannel, do not.
        if (isRunning() && e.isInitiatedByApplication() == false) {
            logger.warn("{} rabbit connection [{}] failed, will try to reconnect...", name, tag);
            reconnect();
        }
    }

    public void handleRecoverOk(String tag) {
        logger.info("{} handleRecoverOk: {}", name, tag);
    }

    public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] data)
            throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("{} handleDelivery {}\n{}",
                    new Object[] { name, properties, new String(data) });
        }
        // The default handling only acknowledges; subclasses override it to process the body.
        ack(envelope);
    }

    /**
     * Publishing to the default exchange routes by queue name, so to.name is the reply queue and
     * to.value the correlation id; delivery mode 1 is non-persistent.
     */
    protected final void replyTo(Pair<String, String> to, String contentType, byte[] data) throws IOException {
        channel.basicPublish(
            DefaultExchange,
            to.name,
            new AMQP.BasicProperties.Builder()
                .deliveryMode(1)
                .contentType(contentType)
                .correlationId(to.value)
                .headers(makeStatusHeader(200))
                .build(),
            data);
    }

    protected final void replyTo(Pair<String, String> to, int statusCode) throws IOException {
        channel.basicPublish(
            DefaultExchange,
            to.name,
            new AMQP.BasicProperties.Builder()
                .deliveryMode(1)
                .contentType("application/json")
                .correlationId(to.value)
                .headers(makeStatusHeader(statusCode))
                .build(),
            null);
    }

    /**
     * For example, 404 gives a map with the single entry status=404.
     */
    protected Map<String, Object> makeStatusHeader(int statusCode) {
        return Maps.create("status", statusCode);
    }

    protected final void reject(Envelope envelope) throws IOException {
        if (autoAck == false) {
            // Negative-acknowledges only this delivery and drops it instead of requeueing it.
            channel.basicNack(envelope.getDeliveryTag(), false, false);
        }
    }

    protected final void pushBack(Envelope envelope) throws IOException {
        if (autoAck == false) {
            // Negative-acknowledges only this delivery and asks the broker to requeue it.
            channel.basicNack(envelope.getDeliveryTag(), false, true);
        }
    }

    protected final void ack(Envelope envelope) throws IOException {
        if (autoAck == false) {
            channel.basicAck(envelope.getDeliveryTag(), false);
        }
    }

}
