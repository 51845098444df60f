package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * A participant gave a photo lock back. The participant is null when the holder is not in the state.
 */
public class PhotoLockReleasedEvent {

    private final StateParticipant participant;
    private final PhotoLockType lockType;

    public PhotoLockReleasedEvent(StateParticipant participant, PhotoLockType lockType) {
        this.participant = participant;
        this.lockType = lockType;
    }
}
