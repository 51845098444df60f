/*
 * Checks over a real loopback socket that when a ChunkedMessageFraming receiver throws while
 * handling a chunk, the framing ends and reports it through the receiver's closed callback. The
 * test writes one raw frame by hand, so the bytes it sends must follow the layout the framing
 * reads.
 */
package com.renvevex.libcmf;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ChunkedMessageFramingTest {

    /** A receiver that fails on a chunk (a request that arrives as its layer closes) ends the framing, which tells it so. */
    @Test
    public void receiverFailureClosesTheFraming() throws Exception {
        // Completed by closed(), so the test thread can wait with a timeout instead of sleeping or
        // polling.
        CompletableFuture<IOException> closed = new CompletableFuture<>();
        ChunkedMessageFraming.Receiver failing = new ChunkedMessageFraming.Receiver() {
            public void received(int id, int priority, ByteBuffer chunk, boolean isEOF) {
                throw new IllegalStateException("layer closed");
            }

            public void aborted(int id) {
            }

            public void closed(IOException cause) {
                closed.complete(cause);
            }
        };
        // Port 0 picks any free port; the client connects before accept() runs, and the backlog of
        // 1 holds that connection until accept() takes it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             ChunkedMessageFraming framing = new ChunkedMessageFraming(server.accept(), failing)) {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            // One whole message: id 1, priority 0, FLAG_EOF, three bytes.
            out.writeInt(1);
            out.writeByte(0);
            out.writeByte(1);
            out.writeInt(3);
            out.write(new byte[] {1, 2, 3});
            out.flush();
            // The IOException handed to closed() must carry the receiver's exception as its cause,
            // which is why the message is read from getCause().
            assertEquals("layer closed", closed.get(5, TimeUnit.SECONDS).getCause().getMessage());
        }
    }
}
