package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of refreshing the current user (posted sticky on success). A null error means success.
 */
public class RefreshUserEvent {

    private final Throwable error;

    public RefreshUserEvent() {
        this(null);
    }

    public RefreshUserEvent(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }
}
