/*
 * Shared RabbitMQ plumbing for modules: it reads the config keys named by the constants and opens
 * channels with a prefetch limit. It declares queues and exchanges and binds them, using either a
 * nested settings block or the top-level settings. It also turns raw delivery bodies and headers
 * into Message objects by content type. Subclasses get channels from createChannel, pass the
 * results of declareQueue, declareExchange and routingKeys into bind, and release channels through
 * closeChannel.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.LongString;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanretro.lib.app.RunnableModule;
import com.lanretro.lib.msg.CompressedJsonMessage;
import com.lanretro.lib.msg.JsonMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MsgPackMessage;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.TextMessage;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High level rabbitmq transport layer.
 */
public abstract class RabbitModule extends RunnableModule {

    private static final Logger logger = LoggerFactory.getLogger(RabbitModule.class);

    public static final String Exchange               = "exchange";
    public static final String DefaultExchange        = "";
    public static final String ExchangeType           = "type";
    /**
     * This is the same key string as QueueArgs, so when the exchange and the queue are both read
     * from the top-level settings they share one args value.
     */
    public static final String ExchangeArgs           = "args";
    public static final String Queue                  = "queue";
    public static final String QueueArgs              = "args";
    public static final String UniqueQueue            = "unique";
    public static final String RoutingKey             = "key";
    public static final String RoutingKeys            = "keys";
    public static final String DefaultRoutingKey      = "";
    public static final String RuntimeRoutingKeyHeader
                                                      = "x-rest-routing-key";
    public static final String Durable                = "durable";
    public static final String Exclusive              = "exclusive";
    public static final String AutoDelete             = "auto_delete";
    public static final String AutoAck                = "auto_ack";
    public static final boolean AUTO_ACK              = false;
    public static final String QoS                    = "qos";
    /**
     * Default prefetch count applied by createChannel.
     */
    public static final int QOS                       = 8;
    public static final String ContentType            = "content_type";

    protected final Settings config;

    static final String RecoveryInterval = "recovery_interval";
    /**
     * In seconds; the constructor turns it into milliseconds.
     */
    static final int DefaultRecoveryInterval = 10;

    protected final long recoveryInterval;


    protected RabbitModule(Settings config) {
        super(config);
        this.config = config;
        // Seconds to milliseconds, so the default 10 becomes 10000; the long multiplier keeps
        // large values from overflowing int.
        recoveryInterval = config.get(RecoveryInterval, DefaultRecoveryInterval) * 1000L;
        if (logger.isInfoEnabled()) {
            logger.info("{} has been created", name);
        }
    }

    protected Channel createChannel() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("{} creating channel", name);
        }
        final Channel channel = RabbitFactory.getFactory(config).createChannel();
        // Caps unacknowledged deliveries on this channel at the qos setting, 8 by default.
        channel.basicQos(config.get(QoS, QOS));
        return channel;
    }

    protected void closeChannel(Channel channel) {
        // Accepts null, so cleanup paths can call it even when no channel was ever opened.
        if (channel != null) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("{} closing channel", name);
                }
                channel.close();
            } catch (ShutdownSignalException e) {
                logger.warn("{} processing shutdown request: {}", name, Exceptions.details(e));
                if (logger.isDebugEnabled()) {
                    logger.debug(name + " processing shutdown request", e);
                }
            } catch (IOException | TimeoutException e) {
                logger.warn("unable to close the channel", e);
            }
        }
    }

    static String declareQueue(Channel channel, Settings config) throws IOException {
        // A unique queue gets a random suffix, so each call declares a new queue and the returned
        // name is the only record of it.
        final String queue = queueName(config.getString("name"), config.get(UniqueQueue, Boolean.FALSE));
        // Defaults are non-durable, non-exclusive and auto-deleted once its last consumer goes,
        // with optional arguments from args.
        channel.queueDeclare(
                queue,
                config.get(Durable, Boolean.FALSE),
                config.get(Exclusive, Boolean.FALSE),
                config.get(AutoDelete, Boolean.TRUE),
                config.get(QueueArgs));
        return queue;
    }

    protected final String declareQueue(Channel channel) throws IOException {
        final Settings qc = config.getSettings(Queue);
        // Settings under queue take precedence; otherwise the top-level settings supply name and
        // flags, and the exchange then reads the same name key.
        return qc != null ? declareQueue(channel, qc) : declareQueue(channel, config);
    }

    static String declareExchange(Channel channel, Settings config) throws IOException {
        // Without a name, the default exchange "" is used. It always exists and cannot be declared.
        final String exchange = config.getString("name", DefaultExchange);
        if (DefaultExchange.equals(exchange)) {
            return exchange;
        }
        channel.exchangeDeclare(
                exchange,
                config.getString(ExchangeType),
                config.get(Durable, Boolean.FALSE),
                config.get(AutoDelete, Boolean.TRUE),
                config.get(ExchangeArgs));
        return exchange;
    }

    protected final String declareExchange(Channel channel) throws IOException {
        final Settings ec = config.getSettings(Exchange);
        return ec != null ? declareExchange(channel, ec) : declareExchange(channel, config);
    }

    /**
     * Reads only the name, without declaring anything, from the same block that declareExchange
     * would use.
     */
    protected final String exchangeName() {
        final Settings ec = config.getSettings(Exchange);
        return ec != null ? exchangeName(ec) : exchangeName(config);
    }

    private final static String exchangeName(Settings config) {
        return config.getString("name");
    }

    static String bind(Channel channel, String queue, String exchange, String key) throws IOException {
        channel.queueBind(queue, exchange, key);
        // The queue is returned so calls can be nested, as in the list version.
        return queue;
    }

    /**
     * An empty list, or the default exchange, which routes by queue name, binds nothing. The queue
     * is returned so calls can be nested.
     */
    static String bind(Channel channel, String queue, String exchange, List<String> keys) throws IOException {
        if (DefaultExchange.equals(exchange)) {
            return queue;
        }
        for (String key : keys) {
            channel.queueBind(queue, exchange, key);
        }
        return queue;
    }

    /**
     * Removes parameters from MIME content type.
     * The reason is to be able to compare content type in the
     * form application/json; charset=UTF-8
     * and just application/json
     * @param contentType the original content type
     * @return the content type without parameters
     */
    private static String contentTypeWithoutParameters(String contentType) {
        // A null content type stays null; message relies on this to treat an untyped body as JSON.
        if (contentType == null) {
            return null;
        }
        // For example, "Application/JSON; charset=UTF-8" is cut at the semicolon and becomes
        // "application/json".
        final int indexOfSemiColon = contentType.indexOf(';');
        if (indexOfSemiColon != -1) {
            return contentType.substring(0, indexOfSemiColon).trim().toLowerCase();
        } else {
            return contentType.trim().toLowerCase();
        }
    }

    /**
     * Returns null for an unrecognised content type, so callers must handle a body that cannot be
     * decoded.
     */
    protected static Message message(String contentType, byte[] data, Map<String, Object> meta) {
        final Map<String, Object> metadata = cleanup(meta);
        // An empty or missing body becomes an empty SimpleMessage whatever the content type.
        if (data == null || data.length == 0) {
            return SimpleMessage.withMeta(Collections.emptyMap(), metadata);
        } else {
            final String baseType = contentTypeWithoutParameters(contentType);
            if ("application/json".equals(baseType)) {
                return JsonMessage.withMeta(data, metadata);
            } else if ("application/msgpack".equals(baseType)) {
                return MsgPackMessage.withMeta(data, metadata);
            } else if ("text/plain".equals(baseType)) {
                return TextMessage.withMeta(data, metadata);
            } else if (contentType == null) {
                return JsonMessage.withMeta(data, metadata);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot decode message with content type {}, size of {} byte(s), and metadata: {}",
                            Strings.doubleQuote(contentType), data.length, meta);
                }
                return null;
            }
        }
    }

    protected static final Message contentEncoding(Message msg, String contentEncoding) {
        // Only a gzip encoding, in any letter case, changes the message: its encoded bytes and
        // metadata are wrapped as compressed JSON.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            return CompressedJsonMessage.withMeta(msg.encode(), msg.metadata());
        } else {
            return msg;
        }
    }

    /**
     * Copies into a new mutable map, dropping null values and turning AMQP LongString values into
     * String; a null map gives an empty map.
     */
    static Map<String, Object> cleanup(Map<String, Object> map) {
        if (map == null) {
            return new HashMap<>();
        } else {
            final Map<String, Object> meta = new HashMap<>(map.size());
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                final Object value = entry.getValue();
                if (value instanceof LongString) {
                    meta.put(entry.getKey(), value.toString());
                } else if (value != null) {
                    meta.put(entry.getKey(), value);
                }
            }
            return meta;
        }
    }

    private static String queueName(String name, boolean unique) {
        // For example, "jobs" with unique set becomes "jobs." followed by a random UUID.
        return unique ? (name + '.' + UUID.randomUUID()) : name;
    }

    static String routingKey(Settings config) {
        final Settings qc = config.getSettings(Queue);
        // Reads key from the queue block or from the top level, defaulting to the empty string.
        return qc != null ? getRoutingKey(qc) : getRoutingKey(config);
    }

    private static String getRoutingKey(Settings config) {
        return config.getString(RoutingKey, DefaultRoutingKey);
    }

    static List<String> routingKeys(Settings config) {
        final Settings qc = config.getSettings(Queue);
        return qc != null ? getRoutingKeys(qc) : getRoutingKeys(config);
    }

    private static List<String> getRoutingKeys(Settings config) {
        // Without a keys list, the fallback is a one-element list holding routingKey of the same
        // settings, so a single key setting still gets bound.
        return config.get(RoutingKeys, Collections.singletonList(routingKey(config)));
    }

}
