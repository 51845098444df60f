/*
 * Passes a failure to the static HLPendingCallFinder.onGssAuthenticateFailed and returns its
 * result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLPendingCallFinderCheckSessionForPendingCallErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLPendingCallFinderCheckSessionForPendingCallErrback
            INSTANCE = new HLPendingCallFinderCheckSessionForPendingCallErrback();

    private HLPendingCallFinderCheckSessionForPendingCallErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLPendingCallFinder.onGssAuthenticateFailed(fail);
    }
}
