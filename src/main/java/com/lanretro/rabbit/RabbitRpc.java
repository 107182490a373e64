/*
 * Sends request messages to a fixed exchange and routing key and matches the replies to their
 * callers by correlation id. call stores a future under a new id, lazily opens one channel with a
 * private auto-deleted reply queue consumed by this object, and publishes. handleDelivery removes
 * the matching future and completes it with the reply parsed as JSON. channelLock serialises calls
 * with the shutdown handler, which fails every pending future and drops the channel so that the
 * next call opens a new one.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.IntegerCounter;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitRpc extends RabbitModule implements Consumer {

    private static final Logger logger = LoggerFactory.getLogger(RabbitRpc.class);

    private static final String JsonContentType = "application/json";

    /**
     * The reply queue name is unique to this instance: the module name plus a random UUID.
     */
    private final String replyTo;
    private final String exchange;
    private final String routingKey;

    private transient Channel channel;
    private final ReentrantLock channelLock = new ReentrantLock();
    /**
     * Futures awaiting replies, keyed by correlation id; an entry leaves on reply, on publish
     * failure or on shutdown.
     */
    private final Map<String, CompletableFuture<Message>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger reqId = new AtomicInteger();

    private final Counter counter;

    public RabbitRpc(Settings config) {
        super(config);
        replyTo = name + '-' + UUID.randomUUID();
        exchange = config.getSettings(Exchange).getString("name");
        routingKey = routingKey(config);
        counter = new IntegerCounter("RPC calls");
        if (logger.isInfoEnabled()) {
            logger.info("created new RPC module: {}/{}", name, routingKey);
        }
    }

    public CompletableFuture<Message> call(Message msg) throws IOException {
        final CompletableFuture<Message> future = new CompletableFuture<>();
        // Ids count up from 1 per instance ("1", "2", ...), so ids in flight do not collide.
        final String correlationId = String.valueOf(reqId.incrementAndGet());
        channelLock.lock();
        try {
            // Registered before publishing, so a reply that arrives at once still finds its
            // future.
            pending.put(correlationId, future);
            call(acquireChannel(), msg, correlationId);
            return future;
        } catch (IOException e) {
            // The caller gets no future, so none is left waiting for a reply.
            pending.remove(correlationId);
            throw e;
        } finally {
            channelLock.unlock();
        }
    }

    @Override
    public void init() throws Exception {
        super.init();
        super.add(counter);
    }

    @Override
    protected void run(Thread self) throws InterruptedException {
        while (self.isInterrupted() == false) {
            // Nothing runs here: requests go out on callers' threads and replies arrive on the
            // RabbitMQ client's delivery thread.
            Thread.sleep(60000L);
        }
    }

    private Channel acquireChannel() throws IOException {
        // Only reached under channelLock, so one channel is created at a time; after a shutdown
        // the field is null again and the reply queue is redeclared.
        if (channel == null) {
            if (logger.isInfoEnabled()) {
                logger.info("create channel, using replyTo queue: {}", replyTo);
            }
            channel = createChannel();
            channel.queueDeclare(replyTo, false, false, true, null);
            // Replies are auto-acknowledged and go to this object's handleDelivery.
            channel.basicConsume(replyTo, true, this);
            if (logger.isInfoEnabled()) {
                logger.info("{} listens on {}", name, replyTo);
            }
        }
        return channel;
    }

    private final void call(Channel channel, Message msg, String correlationId) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("make rpc call, correlationId: {}", correlationId);
        }
        // The content type is always JSON whatever the message type; the reply comes back to
        // replyTo with the same correlation id.
        channel.basicPublish(
            exchange,
            routingKey,
            new AMQP.BasicProperties.Builder()
                .contentType(JsonContentType)
                .replyTo(replyTo)
                .correlationId(correlationId)
                .headers(msg.metadata())
                .build(),
            msg.encode());
        // Counts only calls whose publish returned without an exception.
        counter.inc();
    }

    @Override
    public void handleConsumeOk(String tag) {
        logger.info("handleConsumeOk: {}", tag);
    }

    @Override
    public void handleCancelOk(String tag) {
        logger.info("handleCancelOk: {}", tag);
    }

    @Override
    public void handleCancel(String tag) {
        logger.info("handleCancel: {}", tag);
    }

    @Override
    public void handleShutdownSignal(String tag, ShutdownSignalException e) {
        logger.warn("handleShutdownSignal: {}", e.getMessage());
        channelLock.lock();
        try {
            // Every waiting caller gets the shutdown exception instead of waiting for a reply that
            // cannot arrive on this channel.
            pending.forEach((correlationId, future) -> future.completeExceptionally(e));
            pending.clear();
            channel = null;
        } finally {
            channelLock.unlock();
        }
    }

    @Override
    public void handleRecoverOk(String tag) {
        logger.info("handleRecoverOk: {}", tag);
    }

    @Override
    public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] data) {
        final Map<String, Object> headers = cleanup(properties.getHeaders());
        if (logger.isTraceEnabled()) {
            logger.trace("handleDelivery: {}. {}", tag, headers);
        }
        // A reply whose id is unknown or already removed yields a null future, which complete only
        // logs.
        complete(pending.remove(properties.getCorrelationId()), getStatus(headers), headers, data);
    }

    private static void complete(CompletableFuture<Message> future, int status, Map<String, Object> meta, byte[] data) {
        if (future != null) {
            try {
                // An error status is only logged, with the body's message; the future still
                // completes normally, and the status stays in the metadata under x-rest-status.
                if (status >= 400) {
                    logger.warn("The request completed, status: {}: {}",
                        status, getErrorMessage(JsonParser.parse(data)));
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("The request completed, status: {}", status);
                    }
                }
                // The body is parsed as JSON whatever its content type; a parse failure completes
                // the future exceptionally.
                future.complete(SimpleMessage.message(JsonParser.parse(data), meta));
            } catch (JsonParseException ex) {
                logger.warn("the response contains invalid JSON: {}. Error: {}", meta, ex.getMessage());
                future.completeExceptionally(ex);
            }
        } else {
            logger.warn("no pending future found: {}", meta);
        }
    }

    private static int getStatus(Map<String, Object> headers) {
        // cleanup never returns null, so a reply without x-rest-status gets -1 from status, which
        // is below 400 and is logged as completed.
        return headers == null ? 200 : status(headers.get("x-rest-status"));
    }

    private static int status(Object o) {
        // For example, 404 as a number gives 404, "503" gives 503, and "oops" or any other type
        // gives -1.
        if (o instanceof Number) {
            return ((Number)o).intValue();
        } else if (o instanceof String) {
            try {
                return Integer.parseInt((String)o);
            } catch (NumberFormatException ex) {
                logger.warn("invalid R3 status: {}", o);
                return -1;
            }
        } else {
            return -1;
        }
    }

    private static String getErrorMessage(Object obj) {
        if (obj instanceof Map) {
            // Yields "null" when the map has no message entry.
            return String.valueOf(((Map)obj).get("message"));
        } else {
            return String.valueOf(obj);
        }
    }

}
