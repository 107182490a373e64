package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.app.RunnableModule;
import com.lanretro.lib.parser.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    @Test
    void movesMessagesFromInputToOutputExchangeAndStops() throws Exception {
        try (Connection connection = Rabbit.connect()) {
            final Channel channel = connection.createChannel();
            final String out = Rabbit.bound(channel, "app.out", "fanout", "");
            final Application app = Rabbit.start("{\"modules\": [" + Rabbit.inputModule("app.in", "app") + """
                  , {"name": "app-out", "class": "com.lanretro.rabbit.OutputQueue", "input": "app",
                   "exchange": {"name": "app.out", "type": "fanout"}}]}""");
            final RunnableModule output = (RunnableModule) Application.dependsOn("app-out");
            try {
                Rabbit.drained("app.in");
                for (int i = 1; i <= 2; i++) {
                    Rabbit.publish(channel, "app.in", "k", "application/json", Map.of("trace", "t" + i), "{\"n\":" + i + "}");
                }
                for (int i = 1; i <= 2; i++) {
                    final GetResponse response = Rabbit.next(channel, out);
                    assertEquals("{\"n\":" + i + "}", Rabbit.body(response));
                    assertEquals("t" + i, response.getProps().getHeaders().get("trace").toString());
                }
            } finally {
                app.stop();
            }
            assertFalse(output.isRunning());
        }
    }

    @Test
    void factoryDeclaredFirstOutlivesTheModulesThatUseItSoTheStopDeliversTheLastBatch() throws Exception {
        try (Connection connection = Rabbit.connect()) {
            final Channel channel = connection.createChannel();
            final String out = Rabbit.bound(channel, "app.batches", "fanout", "");
            final Application app = Rabbit.start("""
                {"modules": [{"name": "app.conn", "class": "com.lanretro.rabbit.RabbitFactory", "host": "localhost"}, """
                    + Rabbit.inputModule("app.shared", "shared").replaceFirst("\\{", "{\"uses\": \"app.conn\", ") + """
                , {"name": "app.batches", "class": "com.lanretro.rabbit.BatchingOutputQueue", "input": "shared",
                   "uses": "app.conn", "batch_size": 1000, "batch_timeout": 60000,
                   "exchange": {"name": "app.batches", "type": "fanout"}}]}""");
            long stop;
            try {
                Rabbit.drained("app.shared");
                for (int i = 0; i < 50; i++) {
                    Rabbit.publish(channel, "app.shared", "k", "application/json", null, "{\"n\":" + i + "}");
                }
                Rabbit.drained("app.shared");
            } finally {
                stop = System.currentTimeMillis();
                app.stop();
            }
            assertTrue(System.currentTimeMillis() - stop < 3000);
            assertEquals(50, ((List<?>) JsonParser.parse(Rabbit.next(channel, out).getBody())).size());
        }
    }
}
