package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParseException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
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
     * Declares the server's exchange and queue as the server does, so that a call made before the
     * server has bound its queue is kept.
     */
    private static void server(Channel channel, String name) throws Exception {
        channel.exchangeDeclare(name, "direct", false, true, null);
        channel.queueDeclare(name, false, false, true, null);
        channel.queueBind(name, name, "k");
    }

    private static final String Server = """
        {"name": "%1$s", "class": "com.lanretro.rabbit.RabbitRpcQueue", "input": "%2$s", "output": "%3$s",
         "queue": {"name": "%1$s", "key": "k"}, "exchange": {"name": "%1$s", "type": "direct"}}""";

    @Test
    void echoAnswersEachCallWithItsOwnBody() throws Exception {
        try (Connection connection = Rabbit.connect()) {
            server(connection.createChannel(), "rpc.echo");
            final Application app = Rabbit.start("{\"modules\": [" + String.format(Server, "rpc.echo", "echo", "echo") + """
                , {"name": "rpc.client", "class": "com.lanretro.rabbit.RabbitRpc", "key": "k", "exchange": {"name": "rpc.echo"}}]}""");
            try {
                final RabbitRpc rpc = (RabbitRpc) Application.dependsOn("rpc.client");
                final CompletableFuture<Message> first = rpc.call(SimpleMessage.withMeta(Map.of("n", 1), Map.of()));
                final CompletableFuture<Message> second = rpc.call(SimpleMessage.withMeta(Map.of("n", 2), Map.of()));
                assertEquals(Map.of("n", 2), second.get(10, TimeUnit.SECONDS).decode());
                assertEquals(Map.of("n", 1), first.get(10, TimeUnit.SECONDS).decode());
            } finally {
                app.stop();
            }
        }
    }

    @Test
    void unknownTypeGets400AndNoReplyToNeverReachesTheOutput() throws Exception {
        try (Connection connection = Rabbit.connect()) {
            final Channel channel = connection.createChannel();
            server(channel, "rpc.rules");
            final Application app = Rabbit.start("{\"modules\": [" + String.format(Server, "rpc.rules", "replies", "requests") + """
                , {"name": "rpc.seen", "class": "com.lanretro.rabbit.OutputQueue", "input": "requests",
                   "exchange": {"name": "rpc.seen", "type": "fanout"}}]}""");
            try {
                final String seen = Rabbit.bound(channel, "rpc.seen", "fanout", "");
                final String replies = channel.queueDeclare().getQueue();
                channel.basicPublish("rpc.rules", "k", new AMQP.BasicProperties.Builder().contentType("text/xml")
                        .replyTo(replies).correlationId("x").build(), "<a/>".getBytes(StandardCharsets.UTF_8));
                final GetResponse reply = Rabbit.next(channel, replies);
                assertEquals("{\"message\":\"Invalid Content-Type: text/xml\"}", Rabbit.body(reply));
                assertEquals("x", reply.getProps().getCorrelationId());
                assertEquals(400, reply.getProps().getHeaders().get("status"));

                Rabbit.publish(channel, "rpc.rules", "k", "application/json", null, "{\"n\":1}");
                channel.basicPublish("rpc.rules", "k", new AMQP.BasicProperties.Builder().contentType("application/json")
                        .replyTo(replies).correlationId("y").build(), "{\"n\":2}".getBytes(StandardCharsets.UTF_8));
                final GetResponse request = Rabbit.next(channel, seen);
                assertEquals("{\"n\":2}", Rabbit.body(request));
                assertEquals("y", request.getProps().getHeaders().get("correlation-id").toString());
                Thread.sleep(300);
                assertNull(channel.basicGet(seen, true));
            } finally {
                app.stop();
            }
        }
    }

    @Test
    void replyWithBadJsonFailsTheCall() throws Exception {
        try (Connection connection = Rabbit.connect()) {
            final Channel channel = connection.createChannel();
            final String requests = Rabbit.bound(channel, "rpc.bad", "direct", "k");
            final Application app = Rabbit.start("""
                {"modules": [{"name": "rpc.caller", "class": "com.lanretro.rabbit.RabbitRpc", "key": "k",
                              "exchange": {"name": "rpc.bad"}}]}""");
            try {
                final CompletableFuture<Message> call = ((RabbitRpc) Application.dependsOn("rpc.caller"))
                        .call(SimpleMessage.withMeta(Map.of("n", 1), Map.of()));
                final AMQP.BasicProperties request = Rabbit.next(channel, requests).getProps();
                channel.basicPublish("", request.getReplyTo(), new AMQP.BasicProperties.Builder()
                        .correlationId(request.getCorrelationId()).build(), "not json".getBytes(StandardCharsets.UTF_8));
                final ExecutionException e = assertThrows(ExecutionException.class, () -> call.get(10, TimeUnit.SECONDS));
                assertInstanceOf(JsonParseException.class, e.getCause());
            } finally {
                app.stop();
            }
        }
    }
}
