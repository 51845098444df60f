package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A sent Response; it carries the UID of the request it answers.
 */
public class OutgoingResponse extends OutgoingMessage implements Response {


    public OutgoingResponse(ReliableConnectionLayer rcl, ByteBuffer buffer, long uid,
            int priority, int timeout, boolean isAtomic) {
        super(rcl, buffer, uid, priority, timeout, isAtomic);
    }


    public OutgoingResponse(ReliableConnectionLayer rcl, InputStream stream, long uid,
            int priority, int timeout) {
        super(rcl, stream, uid, priority, timeout);
    }


};
