package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.msg.SimpleMessage;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * RabbitListenerModule and RabbitExchange against the broker.
 */
class ListenerTest {

    private static void publish(String exchange, int count) throws Exception {
        try (Connection connection = Rabbit.connect()) {
            final Channel channel = connection.createChannel();
            for (int i = 0; i < count; i++) {
                Rabbit.publish(channel, exchange, "", "application/json", null, "{\"n\":" + i + "}");
            }
        }
    }

    @Test
    void listenerTakesEveryMessageAndBindsAgainAfterTheBrokerDropsIt() throws Exception {
        final Application app = Rabbit.start("""
            {"modules": [{"name": "listen", "class": "com.lanretro.rabbit.RabbitListenerModule", "auto_ack": false,
              "recovery_interval": 1, "queue": {"name": "listen", "auto_delete": false},
              "exchange": {"name": "listen", "type": "fanout"}}]}""");
        try {
            Rabbit.drained("listen");
            assertTrue(Rabbit.rabbitmqctl("list_bindings", "source_name", "destination_name").contains("listen\tlisten\n"));
            publish("listen", 3);
            Rabbit.drained("listen");
            Rabbit.rabbitmqctl("close_all_connections", "test");
            // past the client library's own recovery delay (5 s), which must not bring the old
            // channel back beside the new one
            Thread.sleep(6000);
            publish("listen", 4);
            Rabbit.drained("listen");
        } finally {
            app.stop();
            Rabbit.rabbitmqctl("delete_queue", "listen");
        }
    }

    @Test
    void listenerWithoutSectionsReadsTheTopLevelKeys() throws Exception {
        final Application app = Rabbit.start("""
            {"modules": [{"name": "listen.flat", "class": "com.lanretro.rabbit.RabbitListenerModule", "type": "fanout"}]}""");
        try {
            Rabbit.drained("listen.flat");
            assertTrue(Rabbit.rabbitmqctl("list_bindings", "source_name", "destination_name").contains("listen.flat\tlisten.flat\n"));
        } finally {
            app.stop();
        }
    }

    @Test
    void callbackConsumerReceivesTheNamedQueue() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final RabbitListenerModule listener = new RabbitListenerModule(Rabbit.settings(
                "{\"name\": \"listen.cb\", \"queue\": \"listen.cb\"}"), new DefaultConsumer(null) {
                    @Override
                    public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                        received.add(new String(body, StandardCharsets.UTF_8));
                    }
                });
        try (Connection connection = Rabbit.connect()) {
            Rabbit.publish(connection.createChannel(), "", "listen.cb", "application/json", null, "{\"cb\":1}");
            assertEquals("{\"cb\":1}", received.poll(10, TimeUnit.SECONDS));
        } finally {
            listener.closeChannel(listener.channel);
        }
    }

    @Test
    void exchangeSendsWithKeyContentTypeAndHeaders() throws Exception {
        try (Connection connection = Rabbit.connect()) {
            final Channel channel = connection.createChannel();
            final String keyed = Rabbit.bound(channel, "send", "direct", "key");
            final String plain = Rabbit.bound(channel, "send", "direct", "");
            final RabbitExchange exchange = new RabbitExchange(channel, Rabbit.settings("{\"name\": \"send\", \"type\": \"direct\"}"));
            exchange.send(SimpleMessage.withMeta(Map.of("a", 1), Map.of("h", "v")), "key");
            RabbitExchange.send(channel, Rabbit.settings("{\"name\": \"send\", \"type\": \"direct\"}"),
                    SimpleMessage.withMeta(Map.of("b", 2), Map.of()));
            final GetResponse response = Rabbit.next(channel, keyed);
            assertEquals("{\"a\":1}", Rabbit.body(response));
            assertEquals("application/json", response.getProps().getContentType());
            assertEquals("v", response.getProps().getHeaders().get("h").toString());
            assertEquals("{\"b\":2}", Rabbit.body(Rabbit.next(channel, plain)));
            new RabbitExchange(channel, Rabbit.settings("{}")).send(SimpleMessage.withMeta(Map.of("c", 3), Map.of()), keyed);
            assertEquals("{\"c\":3}", Rabbit.body(Rabbit.next(channel, keyed)));
        }
    }
}
