package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of setting the user's mobile phone. A null error means success.
 */
public class PhoneChangedEvent {

    private final Throwable error;

    public PhoneChangedEvent() {
        this(null);
    }

    public PhoneChangedEvent(Throwable error) {
        this.error = error;
    }
}
