/*
 * A call of type NOTIFICATION built from the data of a session request: the target user, the
 * session id and token, the requester's id, display name and avatar URL, and the request id. Every
 * field is set once in the constructor and only read afterwards through its getter.
 */
package com.renvevex.lime.hlsdk.client.model;

import java.io.Serializable;

public class HLNotificationCall extends HLAbstractCall {

    private Serializable UserId;
    private String SessionId;
    private String RequesterId;
    private String RequesterDisplayName;
    private String RequesterAvatarUrl;
    private String SessionToken;
    private String RequestId;

    /**
     * Arguments are stored in order without checks, so a null argument comes back as null from its
     * getter; the user id may be any Serializable rather than a String.
     */
    public HLNotificationCall(Serializable userId, String sessionId, String requesterId, String requesterDisplayName,
                                 String requesterAvatarUrl, String sessionToken, String requestId) {
        this.UserId = userId;
        this.SessionId = sessionId;
        this.RequesterId = requesterId;
        this.RequesterDisplayName = requesterDisplayName;
        this.RequesterAvatarUrl = requesterAvatarUrl;
        this.SessionToken = sessionToken;
        this.RequestId = requestId;
    }

    public Serializable getUserId() {
        return UserId;
    }

    public String getSessionId() {
        return SessionId;
    }

    public String getRequesterId() {
        return RequesterId;
    }

    public String getRequesterDisplayName() {
        return RequesterDisplayName;
    }

    public String getRequesterAvatarUrl() {
        return RequesterAvatarUrl;
    }

    public String getSessionToken() {
        return SessionToken;
    }

    public String getRequestId() {
        return RequestId;
    }

    @Override
    public Type getCallType() {
        return Type.NOTIFICATION;
    }
}
