/*
 * Publishes messages from a source to a RabbitMQ exchange, with one thread running run() until it
 * sees Message.Shutdown or is interrupted. run() pulls each message through next(), which
 * subclasses such as BatchingOutputQueue override, then retries publishing that same message
 * across reconnects until it succeeds. put() encodes the message, picks its routing key,
 * optionally gzips large payloads, and records bytes and forwarder statistics; batches are
 * acknowledged only after their publish call returns.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.Channel;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.msg.CompressedJsonMessage;
import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.stats.IntegerCounter;
import com.lanretro.lib.util.Exceptions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputQueue extends RabbitModule implements Module.Consumer {

    private static final Logger logger = LoggerFactory.getLogger(OutputQueue.class);

    private final String routingKey;
    private final String contentType;
    private final Counter bytes = new IntegerCounter("bytes");
    protected final Source<Message> source;
    private final ForwarderStatistics stats;
    /**
     * When true, payloads of 1024 bytes or more are gzipped before publishing.
     */
    private final boolean compressContent;

    public OutputQueue(Settings config, Source<Message> source) {
        super(config);
        this.source = source;

        routingKey = routingKey(config);
        contentType = config.getString(ContentType, "application/json");

        stats = new ForwarderStatistics(config);
        compressContent = config.get("compress_content", Boolean.FALSE);

        if (logger.isInfoEnabled()) {
            logger.info("created new output queue: {}/{}", name, routingKey);
        }
    }

    @Override
    public void init() throws Exception {
        super.init();
        stats.register(statistics());
        add(bytes);
    }

    public void shutdown() {
        if (logger.isInfoEnabled()) logger.info("{} is shutting down", name);
    }

    /**
     * Returns the next message from the source, skipping heartbeat messages.
     */
    protected Message next() throws InterruptedException {
        while (true) {
            Message msg = source.get();
            if (msg instanceof HeartbeatMessage) {
                continue;
            }
            return msg;
        }
    }

    public final void run(Thread thread) throws InterruptedException {
        int count = 0;
        Channel channel = null;
        String exchange = null;
        try {
            while (!thread.isInterrupted()) {
                Message msg = next();
                if (msg == Message.Shutdown) break;

                // retry the same message until it has been published
                do {
                    try {
                        // A null channel means there is no connection yet or the last attempt
                        // failed, so the channel is rebuilt and the exchange redeclared before
                        // publishing; the failure count resets on each successful reconnect.
                        if (channel == null) {
                            channel = createChannel();
                            exchange = declareExchange(channel);
                            count = 0;
                            if (logger.isInfoEnabled()) {
                                logger.info("Connected to exchange: {}", exchange);
                            }
                        }

                        put(channel, exchange, msg);
                        break;
                    } catch (AuthenticationFailureException e) {
                        logger.error("Failed to authenticate with RabbitMQ - will shut down", e);
                        // Bad credentials are treated as fatal and stop the whole process instead
                        // of being retried.
                        System.exit(1);
                    } catch (IOException | AlreadyClosedException e) {
                        closeChannel(channel);
                        channel = null;
                        count++;
                        // Logs the first failure and then every tenth (counts 1, 11, 21), so a
                        // long outage does not flood the log.
                        if (count % 10 == 1) {
                            logger.warn("Unable to connect to RabbitMQ exchange: {} [{}]. Reason: {}",
                                    exchangeName(), count, Exceptions.details(e));
                        }
                    }

                    // Reached only after a failed attempt, since a successful put breaks out of
                    // the loop; a recovery interval of zero or less ends run() with the pending
                    // message unpublished.
                    if (recoveryInterval > 0) {
                        Thread.sleep(recoveryInterval);  // wait here and try again
                    } else {
                        return;  // don't recover, exit
                    }
                } while (!thread.isInterrupted());
            }
        } finally {
            // ensure channel is closed
            closeChannel(channel);
        }
    }

    protected void put(Channel channel, String exchange, Message msg) throws IOException {
        put(channel, exchange, msg, routingKey);
    }

    protected void put(Channel channel, String exchange, Message msg, String routing) throws IOException {
        byte[] data = msg.encode();
        // A routing key carried in the message metadata overrides the configured one for this
        // message only.
        String key = (String)msg.metadata(RuntimeRoutingKeyHeader, routing);
        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder().headers(msg.metadata())
                .contentType(contentType);
        int bytes = 0;
        if (data != null) {
            // A 5000-byte payload is compressed and marked gzip, while a 500-byte one is sent
            // unchanged; the bytes counter records the size actually sent.
            if (compressContent && data.length >= 1024) {
                data = CompressedJsonMessage.compress(data);
                builder.contentEncoding("gzip");
            }
            bytes = data.length;
        }
        channel.basicPublish(exchange, key, builder.build(), data);
        this.bytes.add(bytes);

        // Because the batch is acknowledged only after basicPublish returns, a batch whose publish
        // throws is not acked and is retried by run().
        if (msg instanceof MessageBatch) {
            MessageBatch bm = (MessageBatch) msg;
            bm.ack();
            stats.successful(bm.size());
        } else {
            stats.successful();
        }
    }
}
