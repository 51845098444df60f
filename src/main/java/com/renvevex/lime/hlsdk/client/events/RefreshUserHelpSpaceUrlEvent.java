package com.renvevex.lime.hlsdk.client.events;

/**
 * Outcome of fetching the user's help space URL. A null error means success.
 */
public class RefreshUserHelpSpaceUrlEvent {

    private final Throwable error;

    public RefreshUserHelpSpaceUrlEvent() {
        this(null);
    }

    public RefreshUserHelpSpaceUrlEvent(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
