/*
 * Bundles the session id, session token, contact details and request id that the session events in
 * this package carry. All fields but the request id are final, so only the request id can change
 * after construction.
 */
package com.renvevex.lime.hlsdk.client.model;

import java.io.Serializable;

/**
 * The data used to start a HLVideoSession
 */
public class HLVideoEntryInfo {

    private final String sessionId;
    private final String sessionToken;
    private final String contactDisplayName;
    private final String contactAvatarUrl;
    private final Serializable contactId;
    /**
     * Not final, unlike the other fields; it may start out null if the caller passes null and be
     * set later.
     */
    private String requestId;

    public HLVideoEntryInfo(String sessionId,
                            String sessionToken,
                            String contactDisplayName,
                            String contactAvatarUrl,
                            Serializable contactId,
                            String requestId) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.contactDisplayName = contactDisplayName;
        this.contactAvatarUrl = contactAvatarUrl;
        this.contactId = contactId;
        this.requestId = requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getContactDisplayName() {
        return contactDisplayName;
    }

    public String getContactAvatarUrl() {
        return contactAvatarUrl;
    }

    public Serializable getContactId() {
        return contactId;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Replaces the request id in place; any event or caller holding this same instance reads the
     * new value from getRequestId.
     */
    public void setRequestId(String requestId) { this.requestId = requestId; }

}
