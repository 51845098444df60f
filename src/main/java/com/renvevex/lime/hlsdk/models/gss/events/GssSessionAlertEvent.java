package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * An alert message the GSS server sent to the session.
 */
public class GssSessionAlertEvent {

    private final String message;

    public GssSessionAlertEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
