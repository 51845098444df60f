package com.renvevex.lime.hlsdk.events;

/**
 * Outcome of inviting a contact into the current call. The name is the invited contact's display
 * name. A null error means success.
 */
public class VideoInviteResultEvent {

    private final Throwable error;
    private final String name;

    public VideoInviteResultEvent(String name) {
        this(null, name);
    }

    public VideoInviteResultEvent(Throwable error, String name) {
        this.error = error;
        this.name = name;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }

    public String getName() {
        return name;
    }
}
