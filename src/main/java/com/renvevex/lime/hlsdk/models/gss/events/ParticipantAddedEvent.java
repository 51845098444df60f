/*
 * Reports a participant added to the session state, holding the StateParticipant given at
 * construction and returning it unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class ParticipantAddedEvent {

    private final StateParticipant stateParticipant;

    public ParticipantAddedEvent(StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }
}
