package com.renvevex.libballyhooj.client.models;

/**
 * Immutable pair of a GssSessionAuth and a request id, both fixed when the object is made.
 */
public class RequestInfo {

    private final GssSessionAuth gssSessionAuth;
    private final String requestId;

    public RequestInfo(GssSessionAuth sessionAuth, String requestId) {
        this.gssSessionAuth = sessionAuth;
        this.requestId = requestId;
    }

    public GssSessionAuth getGssSessionAuth() {
        return gssSessionAuth;
    }

    public String getRequestId() {
        return requestId;
    }
}
