package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of setting the user's location. A null error means success.
 */
public class LocationChangedEvent {

    private final Throwable error;

    public LocationChangedEvent() {
        this(null);
    }

    public LocationChangedEvent(Throwable error) {
        this.error = error;
    }
}
