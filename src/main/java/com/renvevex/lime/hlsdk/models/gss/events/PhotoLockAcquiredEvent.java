package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * A participant took a photo lock. The participant is null when the holder is not in the state.
 */
public class PhotoLockAcquiredEvent {

    private final StateParticipant participant;
    private final PhotoLockType lockType;

    public PhotoLockAcquiredEvent(StateParticipant participant, PhotoLockType lockType) {
        this.participant = participant;
        this.lockType = lockType;
    }

    public StateParticipant getParticipant() {
        return participant;
    }

    public PhotoLockType getLockType() {
        return lockType;
    }
}
