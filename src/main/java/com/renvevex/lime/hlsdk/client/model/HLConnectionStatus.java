package com.renvevex.lime.hlsdk.client.model;

/**
 * State of the connection to the Antiphony server.
 */
public enum HLConnectionStatus {
    CONNECTING,
    CONNECTED,
    ERROR
}
