package com.renvevex.libballyhooj.gss.models;

/**
 * Whether the receiver's AR tracking is ready. The int is the state value
 * (role/params/session_ar_tracking_status); 0, the value of a state without the key, is
 * PROCESSING, as tracking starts out not ready.
 */
public enum SessionArTrackingStatus {
    READY(1),
    PROCESSING(0);

    private final int sessionArTrackingStatus;

    SessionArTrackingStatus(int sessionArTrackingStatus) {
        this.sessionArTrackingStatus = sessionArTrackingStatus;
    }

    public int getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }

    /**
     * An unknown value gives null.
     */
    public static SessionArTrackingStatus fromInt(int value) {
        for (SessionArTrackingStatus status : values()) {
            if (status.sessionArTrackingStatus == value) {
                return status;
            }
        }
        return null;
    }
}
