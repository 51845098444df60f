package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of setting the user's display name. A null error means success.
 */
public class NamedChangedEvent {

    private final Throwable error;

    public NamedChangedEvent() {
        this(null);
    }

    public NamedChangedEvent(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
