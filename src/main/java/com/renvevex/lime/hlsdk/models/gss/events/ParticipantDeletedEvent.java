/*
 * Reports a participant deleted from the session state, holding the StateParticipant given at
 * construction and returning it unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class ParticipantDeletedEvent {

    private final StateParticipant stateParticipant;

    public ParticipantDeletedEvent(StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }
}
