package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanretro.lib.msg.CompressedJsonMessage;
import com.lanretro.lib.msg.Message;
import com.rabbitmq.client.impl.LongStringHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

/**
 * The content-type rules that every consumer rests on: RabbitModule.message and contentEncoding.
 */
class ContentTypeTest {

    private static final byte[] Json = "{\"id\":7,\"tags\":[\"a\"]}".getBytes(StandardCharsets.UTF_8);
    private static final Map<String, Object> Body = Map.of("id", 7, "tags", List.of("a"));

    @Test
    void jsonWithOrWithoutCharsetOrTypeIsJson() {
        final Map<String, Object> headers = new HashMap<>();
        headers.put("region", LongStringHelper.asLongString("eu"));
        headers.put("empty", null);
        for (String type : new String[] {"application/json", "Application/JSON; charset=UTF-8", null}) {
            final Message msg = RabbitModule.message(type, Json, headers);
            assertEquals(Body, msg.decode(), type);
            assertArrayEquals(Json, msg.encode(), type);
            assertEquals(Map.of("region", "eu"), msg.metadata(), type);
        }
    }

    @Test
    void msgpackAndTextAreDecoded() throws Exception {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            packer.packMapHeader(2).packString("id").packInt(7).packString("tags").packArrayHeader(1).packString("a");
            final Message msg = RabbitModule.message("application/msgpack", packer.toByteArray(), null);
            assertEquals(Body, msg.decode());
        }
        final Message text = RabbitModule.message("text/plain; charset=utf-8", "héllo".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("héllo", text.decode());
    }

    @Test
    void gzipBodyIsUnzipped() {
        final Message zipped = RabbitModule.message("application/json", CompressedJsonMessage.compress(Json), Map.of("k", "v"));
        final Message msg = RabbitModule.contentEncoding(zipped, "GZIP");
        assertArrayEquals(Json, msg.encode());
        assertEquals(Body, msg.decode());
        assertEquals(Map.of("k", "v"), msg.metadata());
        assertEquals(zipped, RabbitModule.contentEncoding(zipped, null));
    }

    @Test
    void emptyBodyIsEmptyAndUnknownTypeIsNull() {
        assertEquals(Map.of(), RabbitModule.message("text/xml", new byte[0], null).decode());
        assertEquals(Map.of(), RabbitModule.message("application/json", null, null).decode());
        assertNull(RabbitModule.message("text/xml", Json, null));
    }
}
