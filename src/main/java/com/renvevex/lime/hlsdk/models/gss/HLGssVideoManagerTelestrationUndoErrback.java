/*
 * Passes a failure to the static HLGssVideoManager.onTelestrationUndoFailed and returns its result
 * unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerTelestrationUndoErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerTelestrationUndoErrback
            INSTANCE = new HLGssVideoManagerTelestrationUndoErrback();

    private HLGssVideoManagerTelestrationUndoErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onTelestrationUndoFailed(fail);
    }
}
