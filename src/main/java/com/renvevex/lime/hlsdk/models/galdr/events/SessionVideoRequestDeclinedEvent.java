package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

import java.io.Serializable;

/**
 * The server reports that our video request was declined. The decline code is the one sent with
 * session_decline_video_request (see NoAnswerReason).
 */
public class SessionVideoRequestDeclinedEvent {

    private final Serializable token;
    private final String sessionId;
    private final String declinerId;
    private final String declinerName;
    private final String requestId;
    private final int declineCode;
    private final String noDeclineMessage;

    public SessionVideoRequestDeclinedEvent(Serializable token, String sessionId, String declinerId,
                                            String declinerName, String requestId, int declineCode,
                                            String noDeclineMessage) {
        this.token = token;
        this.sessionId = sessionId;
        this.declinerId = declinerId;
        this.declinerName = declinerName;
        this.requestId = requestId;
        this.declineCode = declineCode;
        this.noDeclineMessage = noDeclineMessage;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNoDeclineMessage() {
        return noDeclineMessage;
    }

    public String getDeclinerId() {
        return declinerId;
    }

    public String getDeclinerName() {
        return declinerName;
    }

    /**
     * A code that matches no reason counts as a plain decline, the message every reader falls back
     * to.
     */
    public NoAnswerReason getReason() {
        for (NoAnswerReason reason : NoAnswerReason.values()) {
            if (reason.getCode() == declineCode) {
                return reason;
            }
        }
        return NoAnswerReason.CALL_DECLINED;
    }
}
