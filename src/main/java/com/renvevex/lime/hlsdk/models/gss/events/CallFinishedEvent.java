/*
 * Carries why a call ended: the CallEndReason given at construction, returned unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class CallFinishedEvent {

    private final CallEndReason callEndReason;

    public CallFinishedEvent(CallEndReason callEndReason) {
        this.callEndReason = callEndReason;
    }

    public CallEndReason getCallEndReason() {
        return callEndReason;
    }
}
