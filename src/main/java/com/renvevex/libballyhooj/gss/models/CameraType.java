package com.renvevex.libballyhooj.gss.models;

/**
 * The camera a participant streams from. toString() is the state value
 * (participants/&lt;id&gt;/camera_type) and fromString reads it back.
 */
public enum CameraType {
    DEFAULT("default"),
    FRONT("front"),
    BACK("back"),
    ZEBRA("zebra"),
    AR_CORE("ar_core");

    private final String value;

    CameraType(String value) {
        this.value = value;
    }

    public boolean isArCamera() {
        return this == AR_CORE;
    }

    /**
     * A null or unknown value gives DEFAULT.
     */
    public static CameraType fromString(String value) {
        for (CameraType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString() {
        return value;
    }
}
