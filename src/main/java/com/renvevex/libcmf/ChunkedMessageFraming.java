/*
 * Sends whole messages over one socket as chunks and hands received chunks to a Receiver. The
 * constructor starts a writer thread and a reader thread. The writer takes chunks from a priority
 * queue and writes them. The reader parses incoming chunks and passes them on. send(byte[]) queues
 * all chunks of a message at once. send(InputStream) starts a pump thread that stays at most four
 * chunks ahead of the writer, through a semaphore the writer releases. shutDown runs once, from
 * close() or a socket failure, and after it new sends throw IllegalStateException.
 */
package com.renvevex.libcmf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries whole messages of any size over one socket, cut into chunks so that a message of higher
 * priority (0 to 15, 15 first) overtakes a long one of lower priority. Each chunk on the wire is:
 * int message id, byte priority, byte flags (FLAG_EOF on a message's last chunk, FLAG_ABORT when
 * its stream failed), int length, then that many bytes. A new id starts a new message.
 */
public class ChunkedMessageFraming implements Closeable {

    /**
     * Gets the chunks read from the socket, in order, on the framing's reading thread.
     */
    public interface Receiver {
        /**
         * Called once per chunk on the reader thread; the buffer wraps a new array of 0 to
         * MAX_CHUNK bytes, and a streamed message ends with an empty chunk carrying isEOF.
         */
        void received(int id, int priority, ByteBuffer chunk, boolean isEOF);

        /**
         * Called instead of received for a chunk with FLAG_ABORT; that chunk's bytes are dropped.
         */
        void aborted(int id);

        /**
         * Called once; cause is null when close() ended the framing, otherwise it is the read or
         * write failure.
         */
        void closed(IOException cause);
    }

    private static final Logger log = Logger.getLogger("com.renvevex.libcmf");
    /**
     * 16384 bytes: the largest chunk sent, and any larger length read from the socket ends the
     * connection.
     */
    private static final int MAX_CHUNK = 16 * 1024;
    /**
     * Permits per stream: a pump may have this many chunks queued but not yet written.
     */
    private static final int STREAM_CHUNKS_AHEAD = 4;
    private static final int FLAG_EOF = 1;
    private static final int FLAG_ABORT = 2;

    private final Socket socket;
    private final Receiver receiver;
    /**
     * Filled by send callers and pump threads, drained only by the writer.
     */
    private final PriorityBlockingQueue<Chunk> outgoing = new PriorityBlockingQueue<>();
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Tie-breaker for equal priorities, so chunks of one priority leave in the order they were
     * built.
     */
    private final AtomicLong nextSeq = new AtomicLong();
    private final Thread writer;
    /**
     * Volatile because pumps and senders read it without the lock shutDown takes.
     */
    private volatile boolean closed;


    public ChunkedMessageFraming(Socket socket, Receiver receiver) throws IOException {
        this.socket = socket;
        this.receiver = receiver;
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // The writer field is set before the reader starts, since a reader failure calls shutDown,
        // which interrupts the writer.
        writer = new Thread(() -> write(out), "cmf-writer");
        writer.setDaemon(true);
        writer.start();
        Thread reader = new Thread(() -> read(in), "cmf-reader");
        reader.setDaemon(true);
        reader.start();
    }


    public int send(int priority, byte[] data) {
        int id = newMessage();
        int off = 0;
        do {
            // Example: 40000 bytes give chunks of 16384, 16384 and 7232, only the last with
            // FLAG_EOF; empty data gives one empty EOF chunk, so the message still ends.
            int length = Math.min(MAX_CHUNK, data.length - off);
            boolean last = off + length == data.length;
            outgoing.add(new Chunk(id, priority, last ? FLAG_EOF : 0, data, off, length, null));
            off += length;
        } while (off < data.length);
        return id;
    }


    /**
     * The stream is read on a thread of its own, at most a few chunks ahead of the socket, and
     * closed at its end.
     */
    public int send(final int priority, final InputStream stream) {
        final int id = newMessage();
        final Semaphore ahead = new Semaphore(STREAM_CHUNKS_AHEAD);
        Thread pump = new Thread(() -> {
            int flags = FLAG_EOF;
            try {
                byte[] buffer = new byte[MAX_CHUNK];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    // Waits for the writer to free a slot, checking every 100 ms whether the
                    // framing closed, so the pump does not wait forever once the writer is gone.
                    while (!ahead.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                        if (closed) {
                            throw new IOException("framing is closed");
                        }
                    }
                    // Cloned because the next read reuses buffer while this chunk may still be
                    // queued.
                    outgoing.add(new Chunk(id, priority, 0, buffer.clone(), 0, n, ahead));
                }
            } catch (IOException | InterruptedException e) {
                log.log(Level.FINE, "stream of message " + id + " failed", e);
                flags = FLAG_ABORT;
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            // Queued after the stream is closed, with FLAG_EOF at a normal end or FLAG_ABORT after
            // a failure, which makes the receiver drop the message.
            outgoing.add(new Chunk(id, priority, flags, new byte[0], 0, 0, null));
        }, "cmf-stream-" + id);
        pump.setDaemon(true);
        pump.start();
        return id;
    }


    @Override
    public void close() {
        shutDown(null);
    }


    @Override
    public String toString() {
        return "ChunkedMessageFraming[" + socket.getRemoteSocketAddress() + (closed ? ",closed]" : "]");
    }


    private int newMessage() {
        if (closed) {
            throw new IllegalStateException("framing is closed");
        }
        return nextId.incrementAndGet();
    }


    private void write(DataOutputStream out) {
        try {
            while (true) {
                Chunk chunk = outgoing.take();
                out.writeInt(chunk.id);
                out.writeByte(chunk.priority);
                out.writeByte(chunk.flags);
                out.writeInt(chunk.length);
                out.write(chunk.data, chunk.off, chunk.length);
                // Frees a pump slot once the chunk's bytes are in the output buffer.
                if (chunk.ahead != null) {
                    chunk.ahead.release();
                }
                // Flushes only when nothing more is queued, so a burst of chunks goes out in one
                // flush.
                if (outgoing.isEmpty()) {
                    out.flush();
                }
            }
        } catch (IOException e) {
            shutDown(e);
        } catch (InterruptedException e) {
            // closed
        }
    }


    private void read(DataInputStream in) {
        try {
            while (true) {
                int id = in.readInt();
                int priority = in.readUnsignedByte();
                int flags = in.readUnsignedByte();
                int length = in.readInt();
                // A length outside 0..16384 means the input is out of step, so the connection ends
                // through shutDown.
                if (length < 0 || length > MAX_CHUNK) {
                    throw new IOException("bad chunk length " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                if ((flags & FLAG_ABORT) != 0) {
                    receiver.aborted(id);
                } else {
                    receiver.received(id, priority, ByteBuffer.wrap(data), (flags & FLAG_EOF) != 0);
                }
            }
        } catch (IOException e) {
            shutDown(e);
        } catch (RuntimeException e) {
            // A Receiver exception also ends the connection, wrapped so that closed gets an
            // IOException.
            shutDown(new IOException(e));
        }
    }


    private void shutDown(IOException cause) {
        // Check-and-set under the lock lets only the first caller through; the rest runs outside
        // it, so the Receiver is not called while the monitor is held.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Closing the socket makes the reader's blocked read fail; its own shutDown call then
        // returns early.
        writer.interrupt();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        receiver.closed(cause);
    }


    private final class Chunk implements Comparable<Chunk> {
        final int id;
        final int priority;
        final int flags;
        final byte[] data;
        final int off;
        final int length;
        final Semaphore ahead;
        final long seq = nextSeq.incrementAndGet();

        Chunk(int id, int priority, int flags, byte[] data, int off, int length, Semaphore ahead) {
            this.id = id;
            this.priority = priority;
            this.flags = flags;
            this.data = data;
            this.off = off;
            this.length = length;
            this.ahead = ahead;
        }

        @Override
        public int compareTo(Chunk other) {
            if (priority != other.priority) {
                // Higher priority sorts first: priority 15 against 3 gives 3 - 15 = -12.
                return other.priority - priority;
            }
            return Long.compare(seq, other.seq);
        }
    }
}
