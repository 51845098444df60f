package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * A guest waiting in reception withdrew the request.
 */
public class ReceptionRequestCanceledEvent {

    private final String requestId;

    public ReceptionRequestCanceledEvent(String requestId) {
        this.requestId = requestId;
    }
}
