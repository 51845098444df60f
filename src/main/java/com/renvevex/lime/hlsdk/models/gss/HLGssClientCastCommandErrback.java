/*
 * Passes a failure to the static HLGssClient.ignoreCastCommandFailure and returns that method's
 * result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssClientCastCommandErrback implements Errback {

    /**
     * Carries no state, so one shared instance serves every caller.
     */
    public static final HLGssClientCastCommandErrback
            INSTANCE = new HLGssClientCastCommandErrback();

    private HLGssClientCastCommandErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssClient.ignoreCastCommandFailure(fail);
    }
}
