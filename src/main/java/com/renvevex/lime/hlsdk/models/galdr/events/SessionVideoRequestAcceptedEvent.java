package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

/**
 * The server reports that our video request was accepted.
 */
public class SessionVideoRequestAcceptedEvent {

    private final Serializable token;
    private final String sessionId;
    private final String requestId;

    public SessionVideoRequestAcceptedEvent(Serializable token, String sessionId, String requestId) {
        this.token = token;
        this.sessionId = sessionId;
        this.requestId = requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRequestId() {
        return requestId;
    }
}
