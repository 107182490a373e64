/*
 * Publishes messages to one named exchange on a channel the caller supplies, declaring the
 * exchange on construction. Each message goes out with the configured content type and carries the
 * message metadata as AMQP headers. The static send builds a fresh instance per call, so a named
 * exchange is declared again on every such send.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitExchange {

    protected static final Logger logger = LoggerFactory.getLogger(RabbitExchange.class);

    private final String exchange;
    private final String contentType;

    protected final Channel channel;

    public RabbitExchange(Channel channel, Settings config) throws IOException {
        this.channel = channel;
        this.exchange = config.getString("name", "");
        this.contentType = config.getString("content_type", "application/json");

        // Defaults to non-durable and auto-delete. The broker refuses a redeclaration whose
        // settings differ from the existing exchange, and any declaration of the default exchange "".
        if (!exchange.isEmpty()) {
            this.channel.exchangeDeclare(exchange,
                    config.getString("type"),
                    config.get("durable", false),
                    config.get("auto_delete", true),
                    config.get("args"));
        }

        if (logger.isInfoEnabled()) {
            logger.info("created new : {}", exchange);
        }
    }

    public static void send(Channel channel, Settings config, Message msg) throws IOException {
        new RabbitExchange(channel, config).send(msg);
    }

    private void send(Message msg) throws IOException {
        // The empty routing key is used when the caller gives none.
        send(msg, "", headers(msg.metadata()));
    }

    public void send(Message msg, String routingKey) throws IOException {
        send(msg, routingKey, headers(msg.metadata()));
    }

    /**
     * An empty exchange name publishes through the broker's default exchange, which routes by
     * queue name.
     */
    private void send(Message msg, String routingKey, AMQP.BasicProperties props) throws IOException {
        channel.basicPublish(exchange, routingKey, props, msg.encode());
    }

    private AMQP.BasicProperties headers(Map<String, Object> meta) {
        return new AMQP.BasicProperties.Builder()
                .contentType(contentType)
                .headers(meta)
                .build();
    }
}
