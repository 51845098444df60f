/*
 * Maps the numeric rejection codes 1000 to 1004 to constants, looks them up by code and gives each
 * a readable message.
 */
package com.renvevex.libballyhooj.gss.models;

public enum RejectedReason {

    REJECTED_BY_GSS(1000),
    REJECTED_BY_RECEPTION(1001),
    REJECTED_BY_OWNER(1002),
    REJECTED_BY_OTHER_DEVICE(1003),
    REJECTED_BY_GSS_SCHEMA_INVALID(1004);

    final int reasonId;

    RejectedReason(Integer id) {
        reasonId = id;
    }

    /**
     * Scans the constants in order and returns the first whose code matches; an unknown code such
     * as 999 returns null.
     */
    public static RejectedReason fromId(Integer id) {
        for (RejectedReason reason : RejectedReason.values()) {
            if (id == reason.getReasonId()) {
                return reason;
            }
        }
        return null;
    }

    public int getReasonId() {
        return reasonId;
    }

    /**
     * Picks the message by numeric code rather than by constant name.
     */
    public String toString() {
        switch (reasonId) {
            case 1000:
                return"Participant rejected by Gss server";
            case 1001:
                return "Participant rejected by reception room";
            case 1002:
                return "Guest rejected by owner";
            case 1003:
                return "Participant has answered on other device";
            case 1004:
                return "Participant schema is invalid";
        }

        return "Unknown";
    }
}
