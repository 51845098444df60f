/*
 * Passes a failure to the static HLGssVideoManager.onSetStreamIdFailed and returns its result
 * unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerOnStreamCreatedErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerOnStreamCreatedErrback
            INSTANCE = new HLGssVideoManagerOnStreamCreatedErrback();

    private HLGssVideoManagerOnStreamCreatedErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onSetStreamIdFailed(fail);
    }
}
