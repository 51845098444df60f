package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

/**
 * The helper asks the receiver to freeze or unfreeze its local field.
 */
public class CallWantsToFreezeLocalFieldEvent {

    private final HLGssVideoManager hlGssVideoManager;
    private final boolean frozen;

    public CallWantsToFreezeLocalFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }
}
