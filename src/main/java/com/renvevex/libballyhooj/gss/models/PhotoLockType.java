package com.renvevex.libballyhooj.gss.models;

/**
 * A lock a participant holds on the shared photo. getLockName() is the value stored under
 * role/params/photo_locks/&lt;participant id&gt;.
 */
public enum PhotoLockType {
    TELESTRATION("telestration"),
    PAN_ZOOM("pan_zoom");

    private final String lockName;

    PhotoLockType(String lockName) {
        this.lockName = lockName;
    }

    public String getLockName() {
        return lockName;
    }

    /**
     * An unknown name gives null.
     */
    public static PhotoLockType fromLockName(String lockName) {
        for (PhotoLockType type : values()) {
            if (type.lockName.equals(lockName)) {
                return type;
            }
        }
        return null;
    }
}
