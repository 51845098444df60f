/*
 * Passes a failure to the static HLGssClient.ignoreSendCommandFailure and returns that method's
 * result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssClientSendCommandErrback implements Errback {

    /**
     * Carries no state, so one shared instance serves every caller.
     */
    public static final HLGssClientSendCommandErrback
            INSTANCE = new HLGssClientSendCommandErrback();

    private HLGssClientSendCommandErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssClient.ignoreSendCommandFailure(fail);
    }
}
