package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of updating the user's info. A null error means success.
 */
public class UpdateUserInfoEvent {

    private final Throwable error;

    public UpdateUserInfoEvent() {
        this(null);
    }

    public UpdateUserInfoEvent(Throwable error) {
        this.error = error;
    }
}
