/*
 * Checks the RPC modules through the Application and the local broker: RabbitRpcQueue answering
 * requests and RabbitRpc sending calls and completing futures from replies. server writes only the
 * opening of the settings, so each test appends a fragment that starts with a comma and closes
 * with "]}". Tests wait in Rabbit.drained until the server consumes before they publish. One test
 * uses Queue directly to check how an interrupted get behaves.
 */
package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.queue.Queue;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * RabbitRpcQueue answering requests and RabbitRpc calling, run by the Application.
 */
class RpcTest {

    /**
     * The start of settings with a RabbitRpcQueue named name, which binds the queue name with key
     * "k" to the direct exchange name.
     */
    private static String server(String name, String input, String output) {
        // %1$s repeats the module name as queue and exchange name, and the key "k" matches what
        // RabbitRpc clients and tests publish with.
        return String.format("""
            {"modules": [{"name": "%1$s", "class": "com.lanretro.rabbit.RabbitRpcQueue", "input": "%2$s", "output": "%3$s",
             "queue": {"name": "%1$s", "key": "k"}, "exchange": {"name": "%1$s", "type": "direct"}}""", name, input, output);
    }

    @Test
    void echoAnswersEachCallWithItsOwnBody() throws Exception {
        // The server's input and output are both "echo", so each request goes straight back as its
        // reply. The two calls are in flight at once, and waiting on the second first checks that
        // each future gets its own body, not simply the next reply.
        Rabbit.run(server("rpc.echo", "echo", "echo") + """
            , {"name": "rpc.client", "class": "com.lanretro.rabbit.RabbitRpc", "key": "k", "exchange": {"name": "rpc.echo"}}]}""",
            channel -> {
                Rabbit.drained("rpc.echo");
                final RabbitRpc rpc = (RabbitRpc) Application.dependsOn("rpc.client");
                final CompletableFuture<Message> first = rpc.call(SimpleMessage.withMeta(Map.of("n", 1), Map.of()));
                final CompletableFuture<Message> second = rpc.call(SimpleMessage.withMeta(Map.of("n", 2), Map.of()));
                assertEquals(Map.of("n", 2), second.get(10, TimeUnit.SECONDS).decode());
                assertEquals(Map.of("n", 1), first.get(10, TimeUnit.SECONDS).decode());
            });
    }

    @Test
    void unknownTypeGets400AndNoReplyToNeverReachesTheOutput() throws Exception {
        // Requests leave the server through "requests" to a fanout exchange, so the test can see
        // which incoming messages were forwarded.
        Rabbit.run(server("rpc.rules", "replies", "requests") + """
            , {"name": "rpc.seen", "class": "com.lanretro.rabbit.OutputQueue", "input": "requests",
               "exchange": {"name": "rpc.seen", "type": "fanout"}}]}""", channel -> {
                final String seen = Rabbit.bound(channel, "rpc.seen", "fanout", "");
                final String replies = channel.queueDeclare().getQueue();
                Rabbit.drained("rpc.rules");
                // A text/xml request with a replyTo must be answered directly: status 400 in the
                // headers, an error body, and the same correlation id.
                channel.basicPublish("rpc.rules", "k", new AMQP.BasicProperties.Builder().contentType("text/xml")
                        .replyTo(replies).correlationId("x").build(), "<a/>".getBytes(StandardCharsets.UTF_8));
                final GetResponse reply = Rabbit.next(channel, replies);
                assertEquals("{\"message\":\"Invalid Content-Type: text/xml\"}", Rabbit.body(reply));
                assertEquals("x", reply.getProps().getCorrelationId());
                assertEquals(400, reply.getProps().getHeaders().get("status"));

                // The first request has no replyTo and must not be forwarded. The second must
                // arrive with its correlation id copied into a correlation-id header.
                Rabbit.publish(channel, "rpc.rules", "k", "application/json", null, "{\"n\":1}");
                channel.basicPublish("rpc.rules", "k", new AMQP.BasicProperties.Builder().contentType("application/json")
                        .replyTo(replies).correlationId("y").build(), "{\"n\":2}".getBytes(StandardCharsets.UTF_8));
                final GetResponse request = Rabbit.next(channel, seen);
                assertEquals("{\"n\":2}", Rabbit.body(request));
                assertEquals("y", request.getProps().getHeaders().get("correlation-id").toString());
                // Gives any stray forward time to arrive before the empty check.
                Thread.sleep(300);
                assertNull(channel.basicGet(seen, true));
            });
    }

    /**
     * A reply thread interrupted by its channel's shutdown leaves the waiting replies to the next.
     */
    @Test
    void interruptedReaderLeavesTheWaitingItem() throws Exception {
        final Queue replies = new Queue(1, 0);
        replies.put(Message.Shutdown);
        // With the interrupt flag set, the first get must throw, and the item put before it must
        // still be there for the next get.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, replies::get);
        assertEquals(Message.Shutdown, replies.get());
    }

    @Test
    void replyWithBadJsonFailsTheCall() throws Exception {
        // The test plays the server: it captures the request through its own binding and answers
        // on the request's replyTo with the matching correlation id and a body that is not JSON.
        // The call's future must then fail with a JsonParseException as its cause.
        Rabbit.run("""
            {"modules": [{"name": "rpc.caller", "class": "com.lanretro.rabbit.RabbitRpc", "key": "k",
                          "exchange": {"name": "rpc.bad"}}]}""", channel -> {
                final String requests = Rabbit.bound(channel, "rpc.bad", "direct", "k");
                final CompletableFuture<Message> call = ((RabbitRpc) Application.dependsOn("rpc.caller"))
                        .call(SimpleMessage.withMeta(Map.of("n", 1), Map.of()));
                final AMQP.BasicProperties request = Rabbit.next(channel, requests).getProps();
                channel.basicPublish("", request.getReplyTo(), new AMQP.BasicProperties.Builder()
                        .correlationId(request.getCorrelationId()).build(), "not json".getBytes(StandardCharsets.UTF_8));
                final ExecutionException e = assertThrows(ExecutionException.class, () -> call.get(10, TimeUnit.SECONDS));
                assertInstanceOf(JsonParseException.class, e.getCause());
            });
    }
}
