package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A received Request. A buffered one is handed to the RCL's callback once it is whole, a streamed
 * one as soon as its first chunk arrives, its body then filling while the callback reads it.
 */
public class IncomingRequest extends IncomingMessage implements Request {


    private final boolean streamed;
    private final RelayInputStream body = new RelayInputStream();
    private boolean delivered;


    IncomingRequest(ReliableConnectionLayer rcl, long uid, int priority, int timeout,
            boolean isAtomic, boolean streamed) {
        super(rcl, uid, priority, timeout, isAtomic);
        this.streamed = streamed;
    }


    public boolean isStreamed() { return streamed; }

    public InputStream getBody() { return body; }


    @Override
    protected void recv(ByteBuffer buffer, boolean isEOF) {
        body.write(buffer);
        if (isEOF) {
            body.writeEOF();
        }
        if (!delivered && (isEOF || streamed)) {
            delivered = true;
            rcl.requestReceived(this);
        }
    }


    @Override
    protected void cancel() {
        body.writeException("request cancelled: " + this);
    }


    @Override
    protected String getToStringValues() {
        return ",streamed=" + streamed;
    }


};
