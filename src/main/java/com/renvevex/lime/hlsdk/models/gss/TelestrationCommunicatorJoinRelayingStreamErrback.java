/*
 * Passes a failure to the static TelestrationCommunicator.onJoinRelayingStreamFailed and returns
 * its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class TelestrationCommunicatorJoinRelayingStreamErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final TelestrationCommunicatorJoinRelayingStreamErrback
            INSTANCE = new TelestrationCommunicatorJoinRelayingStreamErrback();

    private TelestrationCommunicatorJoinRelayingStreamErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return TelestrationCommunicator.onJoinRelayingStreamFailed(fail);
    }
}
