package com.renvevex.lime.hlsdk.models.renderer.events;

import com.torvator.camera.CallProfile;

/**
 * The video profile of the call changed (posted sticky).
 */
public class CallProfileChanged {

    private final CallProfile callProfile;

    public CallProfileChanged(CallProfile callProfile) {
        this.callProfile = callProfile;
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }
}
