package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of setting the user's avatar. A null error means success.
 */
public class AvatarChangedEvent {

    private final Throwable error;

    public AvatarChangedEvent() {
        this(null);
    }

    public AvatarChangedEvent(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
