package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

/**
 * The shared (task) field was frozen or unfrozen. Sent to the helper and observers.
 */
public class CallDidFreezeTaskFieldEvent {

    private final HLGssVideoManager hlGssVideoManager;
    private final boolean frozen;

    public CallDidFreezeTaskFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }
}
