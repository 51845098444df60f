package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of changing the user's password. A null error means success.
 */
public class PasswordChangedEvent {

    private final Throwable error;

    public PasswordChangedEvent() {
        this(null);
    }

    public PasswordChangedEvent(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }
}
