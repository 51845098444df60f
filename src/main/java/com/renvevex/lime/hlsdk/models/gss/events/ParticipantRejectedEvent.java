/*
 * Holds one rejection: the session id, the user id, the RejectedReason and a callee name. Each is
 * set once in the constructor into a final field and returned unchanged by its getter. No value is
 * checked, so any of them may be null.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.RejectedReason;

/**
 * The GSS server rejected a participant of the session.
 */
public class ParticipantRejectedEvent {

    private final String sessionId;
    private final String userId;
    private final RejectedReason reason;
    private final String calleeName;

    public ParticipantRejectedEvent(String sessionId, String userId, RejectedReason reason, String calleeName) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.reason = reason;
        this.calleeName = calleeName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public RejectedReason getReason() {
        return reason;
    }

    public String getCalleeName() {
        return calleeName;
    }
}
