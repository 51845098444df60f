package com.renvevex.libballyhooj.gss.models;

/**
 * The session organizer and the call recording settings: whether recording is on, and the policy
 * that decides whether the organizer may switch it.
 */
public class Organizer {

    public enum RecordingPolicy {
        ALWAYS_OFF,
        OPT_IN,
        OPT_OUT
    }

    private final Object userId;
    private final String displayName;
    private final boolean enabled;
    private final RecordingPolicy recordingPolicy;

    public Organizer(Object userId, String displayName, boolean enabled, RecordingPolicy recordingPolicy) {
        this.userId = userId;
        this.displayName = displayName;
        this.enabled = enabled;
        this.recordingPolicy = recordingPolicy;
    }

    public Object getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RecordingPolicy getRecordingPolicy() {
        return recordingPolicy;
    }
}
