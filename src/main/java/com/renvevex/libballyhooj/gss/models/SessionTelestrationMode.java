package com.renvevex.libballyhooj.gss.models;

/**
 * Whether telestration is drawn on the picture (2D) or in the AR world (3D). The int is the state
 * value (role/params/session_telestration_mode); 0, the value of a state without the key, is 2D.
 */
public enum SessionTelestrationMode {
    TWO_D(0),
    THREE_D(1);

    private final int value;

    SessionTelestrationMode(int value) {
        this.value = value;
    }

    /**
     * An unknown value gives null.
     */
    public static SessionTelestrationMode fromInt(int value) {
        for (SessionTelestrationMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
