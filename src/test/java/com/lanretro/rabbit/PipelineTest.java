/*
 * Runs end-to-end checks of the Rabbit modules against a RabbitMQ broker on localhost. Each test
 * writes the module settings as JSON, and Rabbit.run starts the Application and hands the job a
 * channel of the test's own. The job publishes requests and then polls queues that it bound
 * itself. pipeline puts an InputQueue in front, which feeds the internal queue "pipe". It then
 * waits in Rabbit.drained until that module consumes, because messages published earlier could be
 * routed before its binding exists.
 */
package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.msg.CompressedJsonMessage;
import com.rabbitmq.client.GetResponse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * InputQueue into OutputQueue, BatchingOutputQueue and TopicExchangeModule, run by the Application.
 */
class PipelineTest {

    /**
     * A settings fragment, not whole JSON: it starts with a comma and closes both the modules
     * array and the outer object, so it only fits right after Rabbit.inputModule. Its OutputQueue
     * reads "pipe", publishes to the direct exchange pipe.out with key "plain", and turns on
     * compress_content, which the size test relies on.
     */
    private static final String Output = """
        , {"name": "pipe.out", "class": "com.lanretro.rabbit.OutputQueue", "input": "pipe", "key": "plain",
           "compress_content": true, "exchange": {"name": "pipe.out", "type": "direct"}}]}""";

    /**
     * The name is used three times: as the InputQueue module, its queue and its exchange, so tests
     * publish to the exchange name with key "k".
     */
    private static void pipeline(String name, String output, Rabbit.Job job) throws Exception {
        Rabbit.run("{\"modules\": [" + Rabbit.inputModule(name, "pipe") + output, channel -> {
            Rabbit.drained(name);
            job.run(channel);
        });
    }

    @Test
    void unknownContentTypeIsRejectedAndTheNextPasses() throws Exception {
        // The text/xml message must not come out, and the JSON message after it must. The second
        // drained call proves that the input queue ended empty with its consumer still attached,
        // so the rejected message was not left unacknowledged. The final basicGet proves that only
        // one message was forwarded.
        pipeline("pipe.reject", Output, channel -> {
            final String out = Rabbit.bound(channel, "pipe.out", "direct", "plain");
            Rabbit.publish(channel, "pipe.reject", "k", "text/xml", null, "<a/>");
            Rabbit.publish(channel, "pipe.reject", "k", "application/json", null, "{\"good\":true}");
            assertEquals("{\"good\":true}", Rabbit.body(Rabbit.next(channel, out)));
            Rabbit.drained("pipe.reject");
            assertNull(channel.basicGet(out, true));
        });
    }

    @Test
    void withoutAnExchangeNameTheDefaultExchangeRoutesByQueueName() throws Exception {
        // An empty exchange object means both modules use the default exchange, which routes by
        // queue name: publishing to "" with key pipe.default reaches the input queue.
        Rabbit.run("""
            {"modules": [{"name": "pipe.default", "class": "com.lanretro.rabbit.InputQueue", "output": "pipe",
               "queue": {"name": "pipe.default"}, "exchange": {}},
             {"name": "pipe.direct", "class": "com.lanretro.rabbit.OutputQueue", "input": "pipe", "key": "pipe.direct",
               "exchange": {}}]}""", channel -> {
            // The test declares the target queue itself, because a message published to the
            // default exchange with a key that names no queue is dropped.
            channel.queueDeclare("pipe.direct", false, true, true, null);
            Rabbit.drained("pipe.default");
            Rabbit.publish(channel, "", "pipe.default", "application/json", null, "{\"d\":1}");
            assertEquals("{\"d\":1}", Rabbit.body(Rabbit.next(channel, "pipe.direct")));
        });
    }

    @Test
    void routingKeyFromMetadataAndCompressionBySize() throws Exception {
        // The x-rest-routing-key header sends the first message to "custom" instead of "plain".
        // The small body stays uncompressed. The large one, 1100 x's plus its wrapper, arrives
        // with gzip encoding.
        pipeline("pipe.rules", Output, channel -> {
            final String plain = Rabbit.bound(channel, "pipe.out", "direct", "plain");
            final String custom = Rabbit.bound(channel, "pipe.out", "direct", "custom");
            final String large = "{\"text\":\"" + "x".repeat(1100) + "\"}";
            Rabbit.publish(channel, "pipe.rules", "k", "application/json", Map.of("x-rest-routing-key", "custom"), "{\"c\":1}");
            Rabbit.publish(channel, "pipe.rules", "k", "application/json", null, "{\"small\":1}");
            Rabbit.publish(channel, "pipe.rules", "k", "application/json", null, large);
            assertEquals("{\"c\":1}", Rabbit.body(Rabbit.next(channel, custom)));
            final GetResponse small = Rabbit.next(channel, plain);
            assertEquals("{\"small\":1}", Rabbit.body(small));
            assertNull(small.getProps().getContentEncoding());
            final GetResponse zipped = Rabbit.next(channel, plain);
            assertEquals("gzip", zipped.getProps().getContentEncoding());
            // The test expects encode of the received gzip body to give back the exact original
            // JSON text.
            assertEquals(large, new String(CompressedJsonMessage.withMeta(zipped.getBody(), null).encode()));
        });
    }

    @Test
    void batchesAtBatchSizeAndOnTheHeartbeatAfterTheTimeout() throws Exception {
        // There are 13 messages and a batch size of 10, so the first batch leaves full at once.
        // The other three wait for the 2000 ms timeout, which is noticed on a 50 ms heartbeat of
        // the queue. The 1500 ms check leaves slack, because the timer may start before the first
        // batch is read.
        pipeline("pipe.batch", """
            , {"name": "pipe.batches", "class": "com.lanretro.rabbit.BatchingOutputQueue", "input": "pipe",
               "batch_size": 10, "batch_timeout": 2000, "exchange": {"name": "pipe.batches", "type": "fanout"}}],
             "queues": {"pipe": {"heartbeat": 50}}}""", channel -> {
            final String out = Rabbit.bound(channel, "pipe.batches", "fanout", "");
            for (int i = 1; i <= 13; i++) {
                Rabbit.publish(channel, "pipe.batch", "k", "application/json", null, "{\"n\":" + i + "}");
            }
            assertEquals(batch(1, 10), Rabbit.body(Rabbit.next(channel, out)));
            final long full = System.currentTimeMillis();
            assertEquals(batch(11, 13), Rabbit.body(Rabbit.next(channel, out)));
            assertTrue(System.currentTimeMillis() - full > 1500);
        });
    }

    /**
     * Builds the expected array text; for example, batch(11, 13) gives
     * [{"n":11},{"n":12},{"n":13}], with a comma only before elements after the first.
     */
    private static String batch(int from, int to) {
        final StringBuilder sb = new StringBuilder("[");
        for (int i = from; i <= to; i++) {
            sb.append(i > from ? "," : "").append("{\"n\":").append(i).append('}');
        }
        return sb.append(']').toString();
    }

    @Test
    void batchSettingsOutOfRangeStopTheStart() {
        // Two batch_size values, just below and just above the accepted range, and one
        // batch_timeout above it. The Application constructor must throw, so start is never
        // reached.
        for (String bad : new String[] {"\"batch_size\": 9", "\"batch_size\": 1001", "\"batch_timeout\": 60001"}) {
            final Exception e = assertThrows(IllegalArgumentException.class, () -> new Application(Rabbit.settings(
                    "{\"modules\": [{\"name\": \"b\", \"class\": \"com.lanretro.rabbit.BatchingOutputQueue\", \"input\": \"q\", "
                    + bad + "}]}")));
            // The substring takes the key between the first two quotes: for "batch_size": 9, the
            // next quote after index 1 is at 11, giving batch_size.
            assertTrue(e.getMessage().startsWith("Illegal " + bad.substring(1, bad.indexOf('"', 1))), e.getMessage());
        }
    }

    @Test
    void topicRoutingKeyFromFieldAndMetadataWithoutAuthorization() throws Exception {
        // The routing key joins the "type" field of the body and the region header with a dot,
        // giving alert.eu, which matches the test's binding.
        pipeline("pipe.topic", """
            , {"name": "pipe.topics", "class": "com.lanretro.rabbit.TopicExchangeModule", "input": "pipe",
               "topics": ["type", "metadata.region"], "exchange": {"name": "pipe.topics", "type": "topic"}}]}""", channel -> {
            final String out = Rabbit.bound(channel, "pipe.topics", "topic", "alert.eu");
            Rabbit.publish(channel, "pipe.topic", "k", "application/json",
                    Map.of("region", "eu", "Authorization", "secret"), "{\"type\":\"alert\",\"n\":1}");
            final GetResponse response = Rabbit.next(channel, out);
            assertEquals("alert.eu", response.getEnvelope().getRoutingKey());
            assertEquals("{\"type\":\"alert\",\"n\":1}", Rabbit.body(response));
            // Only the region header may survive; the Authorization header must be stripped before
            // publishing.
            assertEquals(List.of("region"), List.copyOf(response.getProps().getHeaders().keySet()));
        });
    }
}
