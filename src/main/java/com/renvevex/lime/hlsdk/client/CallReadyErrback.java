/*
 * Errback that hands a failure to the stored call delegate's rejectCallReady, which rejects the
 * client's current call deferred and returns the same error.
 */
package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.deferred.Errback;

public final class CallReadyErrback implements Errback {
    public final HLCallDelegateImpl callDelegate;

    public CallReadyErrback(HLCallDelegateImpl hLCallDelegateImpl) {
        this.callDelegate = hLCallDelegateImpl;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.callDelegate.rejectCallReady(th);
    }
}
