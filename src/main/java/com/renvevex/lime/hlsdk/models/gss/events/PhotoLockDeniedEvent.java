/*
 * Carries the participant and the photo lock type of a refused lock request, both kept in final
 * fields set once by the constructor.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * The local participant could not take a photo lock.
 */
public class PhotoLockDeniedEvent {

    private final StateParticipant participant;
    private final PhotoLockType lockType;

    /**
     * Either argument is stored as given, null included; no checks are made.
     */
    public PhotoLockDeniedEvent(StateParticipant participant, PhotoLockType lockType) {
        this.participant = participant;
        this.lockType = lockType;
    }
}
