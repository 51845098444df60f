/*
 * Immutable guest record set once in the constructor and delivered to
 * GssClientDelegate.gssReceptionRequested.
 */
package com.renvevex.libballyhooj.gss.models;

/**
 * A guest waiting in a session's reception to be let in.
 */
public class ReceptionUser {

    /**
     * The fields are final and exposed only through getters, so a received guest cannot be
     * altered.
     */
    private final String userId;
    private final String displayName;
    private final String avatarUrl;

    public ReceptionUser(String userId, String displayName, String avatarUrl) {
        this.userId = userId;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
