package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.app.RunnableModule;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    @Test
    void movesMessagesFromInputToOutputExchangeAndStops() throws Exception {
        try (Connection connection = Rabbit.connect()) {
            final Channel channel = connection.createChannel();
            final String out = Rabbit.bound(channel, "app.out", "fanout", "");
            final Application app = Rabbit.start("{\"modules\": [" + Rabbit.inputModule(channel, "app.in", "app") + """
                  , {"name": "app-out", "class": "com.lanretro.rabbit.OutputQueue", "input": "app",
                   "exchange": {"name": "app.out", "type": "fanout"}}]}""");
            final RunnableModule output = (RunnableModule) Application.dependsOn("app-out");
            try {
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
}
