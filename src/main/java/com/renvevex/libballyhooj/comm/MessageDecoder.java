/*
 * Parses one wire message into a Request, Fault or Response: first a header block of "key: value"
 * lines ended by a blank line, then a body of exactly message-length bytes, then any multipart
 * payload segments, each ended by the boundary string. The body is inflated or read as UTF-8 and
 * handed to BallyhooSerializer. Each step has a ByteBuffer form and an InputStream form, and both
 * feed the same core methods through ReadBlock, ErrorBlock and DataBlock callbacks. The core
 * scanner, readUntil, reads one byte at a time and returns the bytes before a delimiter. The
 * ByteBuffer forms of readUntil and decodeXMLRPC move the buffer back to where they began when
 * they cannot finish, while the stream forms cannot. Relayed payloads are not buffered: a
 * RelayInputStream placeholder is set and later filled by readRelayingPayload.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.librcl.RelayInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.xmlrpc.android.MethodCall;

/*
 * Decode raw input to Transmittable objects
 */
public class MessageDecoder {
    /**
     * Upper bound in bytes, 10 * 1024 * 1024, applied both to the declared message-length and to
     * the inflated body size.
     */
    private final int MAX_MESSAGE_LENGTH = 10485760;

    /**
     * putHeader stores header keys lowercased, so these lowercase names match whatever case the
     * sender used, such as Message-Length.
     */
    private final String HEADER_MESSAGE_LENGTH = "message-length";
    private final String HEADER_ENCODING = "encoding";

    private BallyhooSerializer mBallyhooSerializer;

    public MessageDecoder() {
        mBallyhooSerializer = new BallyhooSerializer();
    }

    /**
     * Consumes headers, body and any multipart payloads from the buffer's current position, in
     * that order. A header line without a colon, or a message-length that is not a number,
     * surfaces as one of the exceptions caught here and is reported as malformed.
     */
    public Transmittable decode(ByteBuffer input_buffer)
            throws IncompleteMessageException, MalformedMessageException {
        HashMap<String, Object> headers;
        try {
            headers = getHeaders(input_buffer);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new MalformedMessageException("Invalid header");
        }

        // decodeXMLRPC unboxes this value, so it must be present before the body is read.
        if (!headers.containsKey(HEADER_MESSAGE_LENGTH)) {
            throw new MalformedMessageException("Missing Message-Length header");
        }

        Object part2 = decodeXMLRPC(input_buffer, headers);
        Transmittable transmittable = buildTransmittable(part2, headers);

        readMultipartPayloads(transmittable, input_buffer);

        return transmittable;
    }

    /**
     * Runs the same sequence as the ByteBuffer form, but bytes taken from a stream are gone, so a
     * failure leaves the stream partly consumed.
     */
    public Transmittable decode(InputStream input_stream)
            throws IncompleteMessageException, MalformedMessageException {
        HashMap<String, Object> headers;
        try {
            headers = getHeaders(input_stream);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new MalformedMessageException("Invalid header");
        }

        if (!headers.containsKey(HEADER_MESSAGE_LENGTH)) {
            throw new MalformedMessageException("Missing Message-Length header");
        }

        Object part2 = decodeXMLRPC(input_stream, headers);
        Transmittable transmittable = buildTransmittable(part2, headers);

        readMultipartPayloads(transmittable, input_stream);

        return transmittable;
    }

    /**
     * Chooses the result type by what the serializer produced. A MethodCall becomes a Request with
     * its params as an array, a BallyhooException becomes a Fault with its code and message, and
     * anything else is wrapped as a Response value. Every parsed header is copied onto the result,
     * with keys lowercased and message-length as an Integer.
     */
    public Transmittable buildTransmittable(Object part2, HashMap<String, Object> headers) {
        if (part2 instanceof MethodCall) {
            MethodCall request = (MethodCall)part2;
            Request transmittable = new Request(request.getMethodName(), request.getParams().toArray());
            for (Map.Entry<String, Object> _enum : headers.entrySet()) {
                transmittable.addHeader(_enum.getKey(), _enum.getValue());
            }
            return transmittable;
        }  else if (part2 instanceof BallyhooException) {
            BallyhooException fault = (BallyhooException)part2;
            Fault transmittable = new Fault(fault.getErrorCode(), fault.getMessage());
            for (Map.Entry<String, Object> _enum : headers.entrySet()) {
                transmittable.addHeader(_enum.getKey(), _enum.getValue());
            }
            return transmittable;
        } else {
            Response response = new Response(part2);
            for (Map.Entry<String, Object> _enum : headers.entrySet()) {
                response.addHeader(_enum.getKey(), _enum.getValue());
            }
            return response;
        }
    }

    /**
     * Splits the header block into lines on \r\n. When no further \r\n follows, readUntil moves
     * the buffer back to the start of the last line, so that final line is parsed from the
     * remaining bytes; the block terminator already stripped its line ending. Each line is split
     * at its first colon only, so values may contain colons. A line with no colon throws
     * ArrayIndexOutOfBoundsException, which decode turns into MalformedMessageException.
     */
    private HashMap<String, Object> buildHeaders(byte[] actualheaders) {
        HashMap<String, Object> headers = new HashMap<String, Object>();
        ByteBuffer buffer = ByteBuffer.wrap(actualheaders);
        byte[] data;
        while ((data = readUntil(buffer, "\r\n")) != null) {
            // new String(byte[]) decodes with the platform default charset.
            String[] header = new String(data).split(":", 2);
            putHeader(headers, header[0], header[1]);
        }

        if (buffer.limit() - buffer.position() > 0) {
            data = new byte[buffer.limit() - buffer.position()];
            buffer.get(data);
            String[] header = new String(data).split(":", 2);
            putHeader(headers, header[0], header[1]);
        }

        return headers;
    }

    /**
     * Reads up to the first \r\n\r\n and leaves the buffer at the first body byte; the returned
     * bytes exclude the terminator. If the terminator is absent, the buffer goes back to where it
     * was.
     */
    public HashMap<String, Object> getHeaders(ByteBuffer input_buffer)
            throws IncompleteMessageException {
        byte[] actualheaders = readUntil(input_buffer, "\r\n\r\n");
        if (actualheaders == null) {
            throw new IncompleteMessageException("Incomplete headers");
        }

        return buildHeaders(actualheaders);
    }

    public HashMap<String, Object> getHeaders(InputStream input_stream)
            throws IncompleteMessageException {
        // Without a terminator the stream is read to its end and those bytes are lost.
        byte[] actualheaders = readUntil(input_stream, "\r\n\r\n");
        if (actualheaders == null) {
            throw new IncompleteMessageException("Incomplete headers");
        }

        return buildHeaders(actualheaders);
    }

    /**
     * Reads the body as exactly message-length bytes. If fewer remain, ByteBuffer.get throws, and
     * the error block moves the position back to the body start before the failure is reported as
     * incomplete.
     */
    public Object decodeXMLRPC(final ByteBuffer input_buffer, HashMap<String, Object> headers)
            throws MalformedMessageException, IncompleteMessageException {
        final int start_position = input_buffer.position();

        ReadBlock read_block = new ReadBlock() {
            @Override
            public ByteBuffer read(int size) throws Exception {
                // A size of zero or less yields null, which the core method reports as an
                // incomplete body.
                if (size > 0) {
                    byte[] buffer = new byte[size];
                    input_buffer.get(buffer);
                    return ByteBuffer.wrap(buffer);
                } else {
                    return null;
                }
            }
        };

        ErrorBlock error_block = new ErrorBlock() {
            @Override
            public void onError(Exception ex) {
                input_buffer.position(start_position);
            }
        };

        return decodeXMLRPC(read_block, error_block, headers);
    }

    /**
     * Reads until the declared length is filled or the stream returns no more data. A short read
     * still returns the bytes obtained, so a truncated body goes on to decoding instead of being
     * flagged incomplete; only getting no bytes at all yields null.
     */
    public Object decodeXMLRPC(final InputStream input_stream, HashMap<String, Object> headers)
            throws MalformedMessageException, IncompleteMessageException {
        ReadBlock read_block = new ReadBlock() {
            @Override
            public ByteBuffer read(int size) throws Exception {
                if (size > 0) {
                    final byte[] buffer = new byte[size];
                    int amount = 0;
                    int count;
                    while (amount < size && (count = input_stream.read(buffer, amount, size - amount)) > 0) {
                        amount += count;
                    }
                    if (amount > 0) {
                        ByteBuffer out_buffer = ByteBuffer.wrap(buffer);
                        out_buffer.position(0);
                        // Setting the limit to amount keeps the unfilled tail of the array out,
                        // and the core method then copies exactly amount bytes.
                        out_buffer.limit(amount);

                        return out_buffer;
                    }
                }

                return null;
            }
        };

        return decodeXMLRPC(read_block, null, headers);
    }

    /**
     * Any failure other than the two declared exceptions, including underflow from the read block,
     * is reported as IncompleteMessageException after the error block runs.
     */
    public Object decodeXMLRPC(ReadBlock read_block, ErrorBlock error_block, HashMap<String, Object> headers)
            throws MalformedMessageException, IncompleteMessageException {
        Integer message_length = (Integer)headers.get(HEADER_MESSAGE_LENGTH);
        // Rejects an oversized declaration before the read block allocates an array of that size.
        if (message_length > MAX_MESSAGE_LENGTH) {
            throw new MalformedMessageException("Message too large");
        }

        // Read header part 2, (X)XMLRPC, when part 1 is finished
        try {
            ByteBuffer buffer = read_block.read(message_length.intValue());
            if (buffer == null) {
                throw new IncompleteMessageException("Part 2 payload not complete");
            }

            final byte[] bytes;
            // Uses the backing array directly only when the buffer spans all of it; otherwise it
            // copies the remaining bytes. For example, a stream read of 3 of 5 bytes gives limit 3
            // and a 3-byte copy.
            if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.position() == 0 && buffer.limit() == buffer.capacity()) {
                bytes = buffer.array();
            } else {
                bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
            }

            // Decompress the message according to its encoding header
            MessageEncoding encoding = MessageEncoding.getEncoding((String)headers.get(HEADER_ENCODING));
            // A null result rejects the message as malformed instead of guessing an encoding.
            if (encoding == null) {
                throw new MalformedMessageException("Invalid encoding");
            }

            String xmlrpc = decodeMessage(bytes, encoding);
            Object part2 = mBallyhooSerializer.deserialize(xmlrpc);
            if (part2 == null) {
                // Can't do anything with it without knowing what it contains
                throw new MalformedMessageException("Invalid xmlrpc");
            }
            return part2;
        } catch (Exception e) {
            // The error block runs before rethrowing, so the ByteBuffer caller's position is
            // restored for every failure, including a bad encoding or unreadable XML-RPC.
            if (error_block != null) {
                error_block.onError(e);
            }
            if (e instanceof IncompleteMessageException) {
                throw (IncompleteMessageException)e;
            } else if (e instanceof MalformedMessageException) {
                throw (MalformedMessageException)e;
            }

            throw new IncompleteMessageException("Part 2 payload not complete");
        }
    }

    /**
     * Acts only when content-type equals multipart, ignoring case. Each segment up to a boundary
     * becomes one in-memory payload. When no boundary follows, readUntil moves back to the segment
     * start, so any bytes left after the last boundary mean the message is incomplete. A buffer
     * that ends exactly at a boundary, as the encoder writes it, passes, and an empty remainder
     * yields zero payloads.
     */
    public void readMultipartPayloads(Transmittable transmittable, ByteBuffer input_buffer)
            throws MalformedMessageException, IncompleteMessageException {
        String content_type = (String)transmittable.getHeader("content-type");
        if (content_type == null || content_type.compareToIgnoreCase("multipart") != 0) {
            return;
        }

        String multipart_boundary = (String)transmittable.getHeader("multipart-boundary");
        if (multipart_boundary == null) {
            throw new MalformedMessageException("Missing Multipart-Boundary header");
        }

        ArrayList<InputStream> streams = new ArrayList<>();
        byte[] data;
        while ((data = readUntil(input_buffer, multipart_boundary)) != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            streams.add(stream);
        }
        if (input_buffer.position() != input_buffer.limit()) {
            throw new IncompleteMessageException("Reached end before finding multipart boundary");
        }

        InputStream[] payloads = new InputStream[streams.size()];
        streams.toArray(payloads);

        transmittable.setPayloads(payloads);
    }

    /**
     * For a relaying message the payload is not read here: a single empty RelayInputStream is
     * installed, and readRelayingPayload must be called afterwards with the same stream to fill
     * it. Otherwise segments are read until the stream ends, and bytes after the last boundary are
     * read and dropped, since a stream cannot be rewound.
     */
    public void readMultipartPayloads(Transmittable transmittable, InputStream input_stream)
            throws MalformedMessageException {
        String content_type = (String)transmittable.getHeader("content-type");
        if (content_type == null || content_type.compareToIgnoreCase("multipart") != 0) {
            return;
        }

        String multipart_boundary = (String)transmittable.getHeader("multipart-boundary");
        if (multipart_boundary == null) {
            throw new MalformedMessageException("Missing Multipart-Boundary header");
        }

        if (transmittable.isRelayingMessage()) {
            transmittable.setPayloads(new InputStream[]{new RelayInputStream()});
        } else {
            ArrayList<InputStream> streams = new ArrayList<>();
            byte[] data;
            while ((data = readUntil(input_stream, multipart_boundary)) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                streams.add(stream);
            }

            InputStream[] payloads = new InputStream[streams.size()];
            streams.toArray(payloads);

            transmittable.setPayloads(payloads);
        }
    }

    /**
     * Returns without effect unless the message is relaying, its first payload is the
     * RelayInputStream placeholder and a boundary header is set. Bytes go into the relay stream as
     * soon as readUntil rules them out as the start of a boundary, so the receiver can consume the
     * payload while it arrives; the boundary itself is never written. writeEOF runs in finally, so
     * the reader sees an end even when the stream ends or fails before a boundary.
     */
    public void readRelayingPayload(Transmittable transmittable, final InputStream input_stream) {
        if (!transmittable.isRelayingMessage()) {
            return;
        }

        if (!transmittable.hasPayloads()) {
            return;
        }

        InputStream[] payloads = transmittable.getPayloads();
        if (!(payloads[0] instanceof RelayInputStream)) {
            return;
        }

        final String multipart_boundary = (String)transmittable.getHeader("multipart-boundary");
        if (multipart_boundary == null) {
            return;
        }
        final RelayInputStream relay_stream = (RelayInputStream)payloads[0];

        try {
            readUntil(new ReadBlock() {
                @Override
                public ByteBuffer read(int size) {
                    if (size >= 0) {
                        ByteBuffer out_buffer = ByteBuffer.allocate(size);
                        int amount = 0;
                        try {
                            // End of stream (-1) or an IOException ends the scan by returning
                            // null.
                            amount = (int) input_stream.read(out_buffer.array(), out_buffer.arrayOffset(), out_buffer.limit());
                            if (amount >= 0) {
                                out_buffer.position(0);
                                out_buffer.limit(amount);

                                return out_buffer;
                            }
                        } catch (IOException e) {
                            return null;
                        }
                    }

                    return null;
                }
            }, null, new DataBlock() {
                @Override
                public void onData(byte[] data) {
                    ByteBuffer out_buffer = ByteBuffer.wrap(data);
                    relay_stream.write(out_buffer);
                }
            }, multipart_boundary);
        } finally {
            relay_stream.writeEOF();
        }
    }

    /**
     * DEFLATE input is inflated in 1 KiB steps into a string in the encoding's charset; any other
     * encoding is read as UTF-8 unchanged. Inflation stops with MalformedMessageException once the
     * output would pass MAX_MESSAGE_LENGTH, so a small body cannot expand without bound.
     */
    public String decodeMessage(byte[] buffer, MessageEncoding encoding)
            throws MalformedMessageException {
        if (encoding == MessageEncoding.DEFLATE) {
            ByteArrayOutputStream os = new ByteArrayOutputStream(buffer.length);
            Inflater decompresser = new Inflater();
            try {
                decompresser.setInput(buffer);
                byte[] result = new byte[1024];
                while (!decompresser.finished()) {
                    int resultLength = decompresser.inflate(result);
                    // No output while the inflater still wants input or a dictionary means the
                    // compressed data ended early; without this check the loop would never finish.
                    if (resultLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        throw new MalformedMessageException("Error deflating");
                    }
                    if (os.size() + resultLength > MAX_MESSAGE_LENGTH) {
                        throw new MalformedMessageException("Message too large");
                    }
                    os.write(result, 0, resultLength);
                }
                return os.toString(encoding.getCharset());
            } catch(DataFormatException | IOException dfe) {
                throw new MalformedMessageException("Error deflating");
            } finally {
                // end releases the inflater's native resources on every path.
                decompresser.end();
                Utils.closeQuietly(os);
            }
        } else {
            String output = "";
            try { output = new String(buffer, "UTF-8"); } catch (UnsupportedEncodingException e) {}
            return output;
        }
    }

    /**
     * Returns the bytes from the current position up to the delimiter and leaves the position just
     * past it. When the delimiter is not found, the error block (which also runs with a null error
     * when the data simply runs out) moves back to the start. Repeated calls therefore split the
     * buffer on the delimiter, and the caller can then inspect what remains.
     */
    public byte[] readUntil(final ByteBuffer buffer, String string) {
        final int start_pos = buffer.position();

        ReadBlock read_block = new ReadBlock() {
            @Override
            public ByteBuffer read(int amount) {
                if (buffer.hasRemaining()) {
                    ByteBuffer out_buffer = ByteBuffer.allocate(amount);
                    buffer.get(out_buffer.array(), out_buffer.arrayOffset(), out_buffer.limit());
                    out_buffer.position(0);
                    return out_buffer;
                }
                return null;
            }
        };

        ErrorBlock error_block = new ErrorBlock() {
            @Override
            public void onError(Exception e) {
                buffer.position(start_pos);
            }
        };

        return readUntil(read_block, error_block, null, string);
    }

    /**
     * Stream bytes read while searching are consumed even when no delimiter is found and null is
     * returned.
     */
    public byte[] readUntil(final InputStream input_stream, String string) {
        ReadBlock read_block = new ReadBlock() {
            @Override
            public ByteBuffer read(int amount) {
                if (amount >= 0) {
                    ByteBuffer out_buffer = ByteBuffer.allocate(amount);
                    int read_amount = 0;
                    try {
                        read_amount = (int) input_stream.read(out_buffer.array(), out_buffer.arrayOffset(), out_buffer.limit());
                        if (read_amount >= 0) {
                            out_buffer.position(0);
                            out_buffer.limit(read_amount);

                            return out_buffer;
                        }
                    } catch (IOException e) {
                        return null;
                    }
                }

                return null;
            }
        };

        return readUntil(read_block, null, null, string);
    }

    /**
     * Streaming delimiter search. search holds the delimiter bytes still to be matched, head and
     * tail are its first byte and the rest, and lookingfor holds the bytes matched so far. When
     * the last delimiter byte matches, the bytes collected before the delimiter are returned
     * without the delimiter. Reaching the end of input, or an exception, calls the error block and
     * returns null.
     */
    private byte[] readUntil(ReadBlock read_block, ErrorBlock error_block, DataBlock data_block, String string) {
        final byte[] string_bytes = string.getBytes();
        byte[] lookingfor = new byte[0];
        byte[] search = Arrays.copyOf(string_bytes, string_bytes.length);
        InfiniteBuffer inputbuffer = new InfiniteBuffer(1024);
        byte head = head(search);
        byte[] tail = tail(search);
        Exception error = null;

        try {
            while (true) {
                ByteBuffer buffer = read_block.read(1);
                if (buffer == null) {
                    break;
                }

                byte pxc = buffer.get();

                if (pxc == head) {
                    if (tail.length == 0) {
                        return inputbuffer.getTheRest();
                    }

                    lookingfor = concat(lookingfor, new byte[]{pxc});
                    head = head(tail);
                    tail = tail(tail);
                } else {
                    // On a mismatch, keeps the longest proper suffix of the matched bytes plus
                    // this byte that is still a prefix of the delimiter, and flushes the rest as
                    // data. Example with delimiter "aab" and input "aaab": after "aa", the third
                    // "a" fails against "b", so pending is "aaa". keep is 2 because "aa" is a
                    // prefix, so one "a" is flushed and the search resumes at "b", which then
                    // matches.
                    byte[] pending = concat(lookingfor, new byte[]{pxc});
                    int keep = pending.length - 1;
                    while (keep > 0 && !regionMatches(pending, pending.length - keep, string_bytes, keep)) {
                        keep--;
                    }
                    byte[] flushed = Arrays.copyOf(pending, pending.length - keep);
                    inputbuffer.put(flushed);
                    // DataBlock receives, in order, only bytes known not to be part of a
                    // delimiter.
                    if (data_block != null && flushed.length > 0) {
                        data_block.onData(flushed);
                    }

                    lookingfor = Arrays.copyOfRange(pending, pending.length - keep, pending.length);
                    search = Arrays.copyOfRange(string_bytes, keep, string_bytes.length);
                    head = head(search);
                    tail = tail(search);
                }
            }
        } catch (Exception e) {
            error = e;
        }

        if (error_block != null) {
            error_block.onError(error);
        }

        return null;
    }

    private boolean regionMatches(byte[] a, int a_off, byte[] prefix, int len) {
        for (int i = 0; i < len; i++) {
            if (a[a_off + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public byte head(byte[] input) {
        if (input == null || input.length <= 0)
            return '\0';
        return input[0];
    }

    public byte[] tail(byte[] input) {
        if (input == null || input.length <= 1)
            return new byte[]{};

        return Arrays.copyOfRange(input, 1, input.length);
    }

    /**
     * Keys are trimmed and lowercased and values trimmed. Only message-length is converted, with
     * Integer.parseInt, so a value that is not a number throws NumberFormatException, which decode
     * reports as malformed. A repeated key overwrites the earlier value.
     */
    private void putHeader(HashMap<String, Object> headers, String key, String value) {
        key = key.trim().toLowerCase();
        value = value.trim();
        if (key.compareTo(HEADER_MESSAGE_LENGTH) == 0) {
            headers.put(key, Integer.parseInt(value));
        } else {
            headers.put(key, value);
        }
    }

    public static class IncompleteMessageException extends Exception {
        IncompleteMessageException(String p1) {
            super(p1);
        }

        IncompleteMessageException() {
            this("Incomplete Message");
        }
    }

    public static class MalformedMessageException extends Exception {
        MalformedMessageException(String p1) {
            super(p1);
        }

        MalformedMessageException() {
            this("Malformed Message");
        }
    }

    public static class InvalidEncodingException extends Exception {
        InvalidEncodingException(String p1) {
            super(p1);
        }

        InvalidEncodingException() {
            this("Invalid Encoding");
        }
    }

    /**
     * read returns a buffer positioned at 0 holding what was read, or null when no more input is
     * available; readUntil asks for one byte at a time.
     */
    public static interface ReadBlock {
        ByteBuffer read(int amount) throws Exception;
    }

    public static interface DataBlock {
        void onData(byte[] data);
    }

    /**
     * Receives the exception that stopped a read, or null when readUntil simply ran out of input.
     */
    public static interface ErrorBlock {
        void onError(Exception error);
    }
}
