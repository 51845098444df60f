package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;

/**
 * Posted on every change of the connection to the Antiphony server.
 */
public class HLFullClientConnection {

    private final HLConnectionStatus status;

    public HLFullClientConnection(HLConnectionStatus status) {
        this.status = status;
    }

    public HLConnectionStatus getStatus() {
        return status;
    }
}
