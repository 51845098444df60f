package com.renvevex.lime.hlsdk.models.renderer.events;

/**
 * A participant's image is to be mirrored, or no longer, along X.
 */
public class ParticipantImageMirrorXEvent {

    private final String participantId;
    private final boolean mirrorX;

    public ParticipantImageMirrorXEvent(String participantId, boolean mirrorX) {
        this.participantId = participantId;
        this.mirrorX = mirrorX;
    }

    public String getParticipantId() {
        return participantId;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }
}
