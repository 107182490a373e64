/*
 * Gunzips the body once, when the message is made, and keeps the JSON bytes. decode and encode
 * then work on those bytes as inherited from JsonMessage. The static compress method does the
 * reverse, gzipping outgoing bytes.
 */
package com.lanretro.lib.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A gzip-compressed JSON message: encode() returns the unzipped JSON.
 */
public class CompressedJsonMessage extends JsonMessage {

    private CompressedJsonMessage(byte[] json, Map<String, Object> meta) {
        super(json, meta);
    }

    public static CompressedJsonMessage withMeta(byte[] gzip, Map<String, Object> meta) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            // A corrupt or non-gzip body makes the stream throw IOException, which is rethrown
            // unchecked.
            return new CompressedJsonMessage(in.readAllBytes(), meta);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] compress(byte[] data) {
        // The initial size of half the input plus 32 bytes is only a starting point; the buffer
        // grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read after the try block, because closing the GZIPOutputStream writes the gzip trailer.
        // Bytes taken earlier would be incomplete.
        return out.toByteArray();
    }
}
