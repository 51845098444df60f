package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

/**
 * The server reports that a video request was canceled by the given participant.
 */
public class SessionVideoRequestCanceledEvent {

    private final Serializable token;
    private final String sessionId;
    private final String cancelingParticipantId;

    public SessionVideoRequestCanceledEvent(Serializable token, String sessionId, String cancelingParticipantId) {
        this.token = token;
        this.sessionId = sessionId;
        this.cancelingParticipantId = cancelingParticipantId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
