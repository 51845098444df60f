/*
 * Passes a failure to the static HLGssVideoManager.onTurnOffCameraFailed and returns its result
 * unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerTurnOffCameraErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerTurnOffCameraErrback
            INSTANCE = new HLGssVideoManagerTurnOffCameraErrback();

    private HLGssVideoManagerTurnOffCameraErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onTurnOffCameraFailed(fail);
    }
}
