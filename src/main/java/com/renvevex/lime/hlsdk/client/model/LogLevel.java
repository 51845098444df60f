package com.renvevex.lime.hlsdk.client.model;

/**
 * Level of a log event sent to the server. The name is what goes on the wire.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    ERROR
}
