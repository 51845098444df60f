package com.renvevex.libballyhooj.gss.models;

/**
 * How AR data travels in a session: inside the video frames ("video") or over OpenTok
 * ("opentok").
 */
public enum ARChannel {
    NONE("none"),
    VIDEO("video"),
    OPENTOK("opentok");

    private final String value;

    ARChannel(String value) {
        this.value = value;
    }

    /**
     * A null, empty or unknown value gives NONE.
     */
    public static ARChannel fromString(String value) {
        for (ARChannel channel : values()) {
            if (channel.value.equals(value)) {
                return channel;
            }
        }
        return NONE;
    }
}
