package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of a contact request sent by email. A null error means success.
 */
public class FriendInvitedEvent {

    private final Throwable error;

    public FriendInvitedEvent() {
        this(null);
    }

    public FriendInvitedEvent(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }
}
