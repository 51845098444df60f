/*
 * Turns a Request, Response or Fault into the wire format that MessageDecoder parses. The XML-RPC
 * text from BallyhooSerializer is deflated, and headers for its compressed length, encoding,
 * content type and an API key from the connection configuration are added to the transmittable.
 * Those headers are written as "key: value" lines ended by a blank line, followed by the
 * compressed body and then each payload with a boundary after it. The encode methods return the
 * whole message as a ByteBuffer. The encodeStream methods produce the same bytes on a background
 * thread through a pipe, and only they append a relaying message's payload, streamed as it becomes
 * readable.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;

import org.xmlrpc.android.XMLRPCFault;

import timber.log.Timber;

public class MessageEncoder {
    /**
     * Written after every payload; the decoder splits payloads on this exact string.
     */
    private static final String MULTIPART_BOUNDARY = "-----xvc342";
    private BallyhooSerializer mBallyhooSerializer = new BallyhooSerializer();
    private final ConnectionConfiguration mConnectionConfiguration;

    public MessageEncoder(ConnectionConfiguration mConnectionConfiguration) {
        this.mConnectionConfiguration = mConnectionConfiguration;
    }

    public ByteBuffer encode(Request request) throws IOException {
        String xmlrpc = mBallyhooSerializer.serialize(request.getMethod(), request.getParams());
        return ByteBuffer.wrap(do_encode(request, xmlrpc).toByteArray());
    }

    public ByteBuffer encode(Response response) throws IOException {
        String xmlrpc = mBallyhooSerializer.serialize_response(response.getResponse());
        return ByteBuffer.wrap(do_encode(response, xmlrpc).toByteArray());
    }

    public ByteBuffer encode(Fault fault) throws IOException {
        XMLRPCFault xmlrpcFault = new XMLRPCFault(fault.getMessage(), fault.getCode());
        String xmlrpc = mBallyhooSerializer.serialize_response(xmlrpcFault);
        return ByteBuffer.wrap(do_encode(fault, xmlrpc).toByteArray());
    }

    /**
     * Adds the framing headers to the transmittable itself before writing them, so they stay on
     * the object after encoding. Message-Length is the compressed size, which is how many body
     * bytes the decoder reads before inflating. A relaying message's payload is left out here and
     * appended by encodeStream. Closing a ByteArrayOutputStream has no effect, so the returned
     * stream keeps its contents.
     */
    private ByteArrayOutputStream do_encode(Transmittable transmittable, String string) throws IOException {
        ByteArrayOutputStream outstream = null;
        ByteArrayOutputStream compressed_message = null;
        ByteArrayOutputStream payloads_content = null;

        try {
            compressed_message = compressMessage(string);

            transmittable.addHeader("Message-Length", "" + compressed_message.size());
            transmittable.addHeader("Encoding", "deflate");
            transmittable.addHeader("x-torvator-api-key", mConnectionConfiguration.getApiKey());

            if (transmittable.isMultipart()) {
                transmittable.addHeader("Content-Type", "multipart");
                transmittable.addHeader("Multipart-Boundary", MULTIPART_BOUNDARY);
            } else {
                transmittable.addHeader("Content-Type", "message");
            }

            outstream = buildHeaders(transmittable.getHeaders());
            compressed_message.writeTo(outstream);

            if (!transmittable.isRelayingMessage()) {
                payloads_content = buildPayloads(transmittable.getPayloads());
                payloads_content.writeTo(outstream);
            }

            return outstream;
        } finally {
            Utils.closeQuietly(outstream);
            Utils.closeQuietly(compressed_message);
            Utils.closeQuietly(payloads_content);
        }
    }

    private ByteArrayOutputStream compressMessage(String string) throws IOException {
        return compressMessage(string, MessageEncoding.DEFLATE);
    }

    /**
     * TEXT writes the string's bytes unchanged. DEFLATE compresses them in 1 KiB chunks until the
     * deflater reports finished, after finish() has marked the input complete.
     */
    public ByteArrayOutputStream compressMessage(String string, MessageEncoding encoding) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] bytes = string.getBytes(encoding.getCharset());

            switch (encoding) {
                case TEXT:
                    os.write(bytes);
                    break;

                case DEFLATE:
                    byte[] output = new byte[1024];

                    Deflater compresser = new Deflater();
                    compresser.setInput( bytes );
                    compresser.finish();
                    while ( !compresser.finished() ) {
                        int count = compresser.deflate( output );
                        os.write( output, 0, count );
                    }
                    os.close();

                    compresser.end();
                    break;
            }
        } finally {
            Utils.closeQuietly(os);
        }

        return os;
    }

    /**
     * Each header becomes "key: value\r\n", and the extra \r\n completes the \r\n\r\n terminator
     * the decoder scans for. Keys keep their case because the decoder lowercases them.
     */
    private ByteArrayOutputStream buildHeaders(Map<String, Object> headers) throws IOException {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                writeStringToStream(header.getKey() + ": " + header.getValue(), outstream);
                writeStringToStream("\r\n", outstream);
            }

            writeStringToStream("\r\n", outstream);
        } finally {
            Utils.closeQuietly(outstream);
        }

        return outstream;
    }

    /**
     * Copies each payload in array order and follows it with the boundary, so the last payload
     * also ends with one, which the decoder's ByteBuffer form requires.
     */
    private ByteArrayOutputStream buildPayloads(InputStream[] payloads) throws IOException {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        try {
            for (InputStream payload : payloads) {
                Utils.transferTo(payload, outstream);
                writeStringToStream(MULTIPART_BOUNDARY, outstream);
            }
        } finally {
            Utils.closeQuietly(outstream);
        }

        return outstream;
    }

    private void writeStringToStream(String string, OutputStream outstream) throws IOException {
        byte[] byte_output = string.getBytes("UTF-8");
        outstream.write(byte_output, 0, byte_output.length);
    }

    public InputStream encodeStream(Request request) throws IOException {
        String xmlrpc = mBallyhooSerializer.serialize(request.getMethod(), request.getParams());
        return encodeStream(request, xmlrpc);
    }

    public InputStream encodeStream(Response response) throws IOException {
        String xmlrpc = mBallyhooSerializer.serialize_response(response.getResponse());
        return encodeStream(response, xmlrpc);
    }

    public InputStream encodeStream(Fault fault) throws IOException {
        XMLRPCFault xmlrpcFault = new XMLRPCFault(fault.getMessage(), fault.getCode());
        String xmlrpc = mBallyhooSerializer.serialize_response(xmlrpcFault);
        return encodeStream(fault, xmlrpc);
    }

    /**
     * The worker thread writes into a PipedOutputStream while the caller reads the connected
     * PipedInputStream. The pipe's buffer is bounded, so the worker blocks until the caller reads,
     * and the caller must keep reading for the worker to finish. Closing os in finally gives the
     * reader its end of stream.
     */
    private InputStream encodeStream(final Transmittable transmittable, final String xmlrpc) throws IOException {
        final PipedOutputStream os = new PipedOutputStream();
        final AtomicBoolean failed = new AtomicBoolean();
        // After a failed encode the reader gets an IOException at the end instead of a clean end of stream.
        PipedInputStream input = new PipedInputStream(os) {
            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0 && failed.get()) {
                    throw new IOException("failed to encode stream");
                }
                return n;
            }
        };

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                try {
                    outstream = do_encode(transmittable, xmlrpc);
                    outstream.writeTo(os);

                    // Only the first payload is relayed, followed by one boundary, and it is
                    // closed once copied.
                    if (transmittable.isRelayingMessage() && transmittable.hasPayloads()) {
                        InputStream[] payloads = transmittable.getPayloads();
                        InputStream payload = payloads[0];
                        try {
                            writeRelayingPayload(payload, os);
                            writeStringToStream(MULTIPART_BOUNDARY, os);
                        } finally {
                            Utils.closeQuietly(payload);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "failed to encode stream");
                    // The flag is set before finally closes os, so a reader that reaches end of
                    // stream already sees it.
                    failed.set(true);
                } finally {
                    Utils.closeQuietly(outstream);
                    Utils.closeQuietly(os);
                }
            }
        });
        worker.start();

        return input;
    }

    /**
     * Copies until the payload reports end of stream. Each read asks for what available() reports,
     * capped at 16 KiB, or a single byte when nothing is reported, so read blocks for new data.
     * For example, available() of 40000 reads 16384 bytes and available() of 0 reads 1. Each chunk
     * is flushed so the reader sees it promptly, and any failure is rethrown unchecked, which
     * makes the worker mark the stream as failed.
     */
    private void writeRelayingPayload(InputStream payload, OutputStream os) {
        byte[] data = new byte[16 * 1024];
        int amount = 0;
        try {
            int next_read_size;
            while (true) {
                next_read_size = payload.available();
                if (next_read_size == 0) {
                    next_read_size = 1;
                } else if (next_read_size > (16 * 1024)) {
                    next_read_size = 16 * 1024;
                }

                if ((amount = payload.read(data, 0, next_read_size)) < 0) {
                    break;
                }

                os.write(data, 0, amount);
                os.flush();
            }
        } catch(Exception e) {
            Timber.e(e);
            throw new RuntimeException(e);
        }
    }
}
