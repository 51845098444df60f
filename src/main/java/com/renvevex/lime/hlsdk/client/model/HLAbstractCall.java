package com.renvevex.lime.hlsdk.client.model;

/**
 * A call that HLClient.startCall can start. The type tells which subclass it is.
 */
public abstract class HLAbstractCall {

    public enum Type {
        SIMPLE,
        HELP_SPACE,
        ROLLOVER,
        NOTIFICATION
    }

    public abstract Type getCallType();
}
