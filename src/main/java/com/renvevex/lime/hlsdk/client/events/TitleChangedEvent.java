package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of setting the user's title. A null error means success.
 */
public class TitleChangedEvent {

    private final Throwable error;

    public TitleChangedEvent() {
        this(null);
    }

    public TitleChangedEvent(Throwable error) {
        this.error = error;
    }
}
