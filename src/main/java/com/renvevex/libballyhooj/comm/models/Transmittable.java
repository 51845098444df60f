/*
 * Shared message state: lowercase-keyed headers, payload streams, a bounded priority and a numeric
 * UID. A message counts as relaying when it has a stream-id header.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;
import java.util.HashMap;

public abstract class Transmittable {
    public static final String HEADER_RELAY = "relay";
    public static final String HEADER_STREAM_ID = "stream-id";
    protected HashMap<String, Object> mHeaders = new HashMap<>();
    protected InputStream[] mPayloads = {};
    protected Integer mPriority = 5;
    protected long mUID;

    /**
     * Keys are lowercased only here, not in getHeader, so lookups must use lowercase:
     * addHeader("Stream-ID", x) is found by getHeader("stream-id") alone.
     */
    public void addHeader(String key, Object val) { mHeaders.put(key.toLowerCase(), val); }
    public Object getHeader(String key) { return mHeaders.get(key); }
    public HashMap<String, Object> getHeaders() { return new HashMap<>(mHeaders); }

    public InputStream[] getPayloads() { return mPayloads; }
    public void setPayloads(InputStream[] payloads) { mPayloads = payloads; }
    public boolean isMultipart() { return hasPayloads(); }
    public boolean hasPayloads() { return mPayloads != null && mPayloads.length > 0; }

    /**
     * Accepts 0 through 15 inclusive; anything else returns false and keeps the old value, which
     * starts at 5.
     */
    public boolean setPriority(Integer priority) {
        if (priority >= 0 && priority <= 15) { mPriority = priority; return true; }
        return false;
    }
    public Integer getPriority() { return mPriority; }

    public long getUID() { return mUID; }
    public void setUID(long uid) { mUID = uid; }

    public boolean isRelayingMessage() { return getHeader(HEADER_STREAM_ID) != null; }
}
