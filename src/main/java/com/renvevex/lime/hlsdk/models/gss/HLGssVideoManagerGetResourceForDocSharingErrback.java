/*
 * Passes a failure to the static HLGssVideoManager.onGetResourceForDocSharingFailed and returns
 * its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerGetResourceForDocSharingErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerGetResourceForDocSharingErrback
            INSTANCE = new HLGssVideoManagerGetResourceForDocSharingErrback();

    private HLGssVideoManagerGetResourceForDocSharingErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onGetResourceForDocSharingFailed(fail);
    }
}
