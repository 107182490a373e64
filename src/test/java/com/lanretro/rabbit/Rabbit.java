package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonParser;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts an Application from settings written in a test, and talks to the broker at
 * localhost with a plain client.
 */
final class Rabbit {

    private Rabbit() {
    }

    @SuppressWarnings("unchecked")
    static Settings settings(String json) {
        return new Settings((Map<String, Object>) JsonParser.parse(json.getBytes(StandardCharsets.UTF_8)));
    }

    static Application start(String json) throws Exception {
        final Application app = new Application(settings(json));
        app.start();
        return app;
    }

    interface Job {
        void run(Channel channel) throws Exception;
    }

    /**
     * Starts an Application from the settings, runs the job with a channel of the test's own, and
     * stops the Application.
     */
    static void run(String json, Job job) throws Exception {
        try (Connection connection = connect()) {
            final Channel channel = connection.createChannel();
            final Application app = start(json);
            try {
                job.run(channel);
            } finally {
                app.stop();
            }
        }
    }

    static Connection connect() throws Exception {
        return new ConnectionFactory().newConnection();
    }

    /**
     * Declares the exchange as a module does, and a queue of the test's own bound to it.
     */
    static String bound(Channel channel, String exchange, String type, String key) throws Exception {
        channel.exchangeDeclare(exchange, type, false, true, null);
        final String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, exchange, key);
        return queue;
    }

    /**
     * The settings of an InputQueue named name that declares the queue name, binds it with key "k"
     * to the direct exchange name, and consumes it into the queue output.
     */
    static String inputModule(String name, String output) {
        return String.format("{\"name\": \"%s\", \"class\": \"com.lanretro.rabbit.InputQueue\", \"output\": \"%s\", "
                + "\"queue\": {\"name\": \"%s\", \"key\": \"k\"}, \"exchange\": {\"name\": \"%s\", \"type\": \"direct\"}}",
                name, output, name, name);
    }

    /**
     * Waits until the queue holds no message, ready or unacknowledged, and has one consumer: before
     * a test publishes, until the module has bound and consumes it; after, until it took all.
     */
    static void drained(String queue) throws Exception {
        String state = "";
        for (int i = 0; i < 100 && !state.equals(queue + "\t0\t1\n"); i++) {
            Thread.sleep(100);
            state = rabbitmqctl("list_queues", "name", "messages", "consumers").lines()
                    .filter(line -> line.startsWith(queue + "\t")).findFirst().orElse("") + "\n";
        }
        assertEquals(queue + "\t0\t1\n", state);
    }

    static void publish(Channel channel, String exchange, String key, String type, Map<String, Object> headers,
                        String body) throws Exception {
        channel.basicPublish(exchange, key, new AMQP.BasicProperties.Builder().contentType(type).headers(headers).build(),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The next message of the queue, waiting up to ten seconds for it.
     */
    static GetResponse next(Channel channel, String queue) throws Exception {
        for (int i = 0; i < 200; i++) {
            final GetResponse response = channel.basicGet(queue, true);
            if (response != null) {
                return response;
            }
            Thread.sleep(50);
        }
        return fail("nothing arrived on " + queue);
    }

    /**
     * Runs rabbitmqctl with the arguments and returns what it printed.
     */
    static String rabbitmqctl(String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("rabbitmqctl", "-q"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    static String body(GetResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }
}
