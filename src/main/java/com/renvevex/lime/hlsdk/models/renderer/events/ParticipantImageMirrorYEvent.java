package com.renvevex.lime.hlsdk.models.renderer.events;

/**
 * A participant's image is to be mirrored, or no longer, along Y.
 */
public class ParticipantImageMirrorYEvent {

    private final String participantId;
    private final boolean mirrorY;

    public ParticipantImageMirrorYEvent(String participantId, boolean mirrorY) {
        this.participantId = participantId;
        this.mirrorY = mirrorY;
    }

    public String getParticipantId() {
        return participantId;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }
}
