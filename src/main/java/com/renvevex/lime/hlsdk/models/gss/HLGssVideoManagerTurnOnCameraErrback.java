/*
 * Passes a failure to the static HLGssVideoManager.onTurnOnCameraFailed and returns its result
 * unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerTurnOnCameraErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerTurnOnCameraErrback
            INSTANCE = new HLGssVideoManagerTurnOnCameraErrback();

    private HLGssVideoManagerTurnOnCameraErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onTurnOnCameraFailed(fail);
    }
}
