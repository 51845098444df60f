package com.renvevex.lime.events;

/**
 * A session was created, or creating it failed. A null error means success.
 */
public class SessionCreatedEvent {

    private final Throwable mError;

    public SessionCreatedEvent(Throwable error) {
        mError = error;
    }

    public Throwable getError() {
        return mError;
    }
}
