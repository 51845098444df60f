/*
 * Checks RelayInputStream as a pipe between a writing thread and a blocking reader: every written
 * byte arrives in order, EOF ends reading, and a written exception fails later reads.
 */
package com.renvevex.librcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class RelayInputStreamTest {

    @Test
    public void readerBlocksUntilWriterDeliversWholeBodyThenEof() throws Exception {
        // The capacity of 8 is far smaller than the 46-byte body, so the writer outpaces it and
        // reads must interleave with writes.
        RelayInputStream relay = new RelayInputStream(8);
        byte[] body = "a streamed body longer than the initial buffer".getBytes(StandardCharsets.UTF_8);
        Thread writer = new Thread(() -> {
            // Five-byte slices: for the 46-byte body the last one starts at 45 and holds a single
            // byte, since min(5, 46 - 45) = 1.
            for (int i = 0; i < body.length; i += 5) {
                relay.write(ByteBuffer.wrap(body, i, Math.min(5, body.length - i)));
            }
            relay.writeEOF();
        });
        writer.start();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] chunk = new byte[7];
        // Reading seven bytes at a time does not line up with the five-byte writes, so reads span
        // write boundaries; -1 comes only after writeEOF.
        for (int n; (n = relay.read(chunk)) != -1; ) {
            read.write(chunk, 0, n);
        }
        writer.join();
        assertArrayEquals(body, read.toByteArray());
        // Once EOF has been written, any further write is rejected.
        assertThrows(IllegalStateException.class, () -> relay.write(ByteBuffer.wrap(body)));
    }

    @Test
    public void writtenExceptionFailsReadsWithItsMessage() {
        RelayInputStream relay = new RelayInputStream();
        relay.write(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        relay.writeException("connection lost");
        // The three bytes written before the exception are not returned first; the very first read
        // fails.
        IOException e = assertThrows(IOException.class, relay::read);
        assertEquals("connection lost", e.getMessage());
    }
}
