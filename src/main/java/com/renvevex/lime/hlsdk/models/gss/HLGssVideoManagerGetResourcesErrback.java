/*
 * Passes a failure to the static HLGssVideoManager.onGetResourcesFailed and returns its result
 * unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerGetResourcesErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerGetResourcesErrback
            INSTANCE = new HLGssVideoManagerGetResourcesErrback();

    private HLGssVideoManagerGetResourcesErrback() {}

    @Override
    public Object eb(final Throwable fail) throws Exception {
        return HLGssVideoManager.onGetResourcesFailed(fail);
    }
}
