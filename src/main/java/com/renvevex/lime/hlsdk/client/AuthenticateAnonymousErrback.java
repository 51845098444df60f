package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.deferred.Errback;

import org.jdeferred2.impl.DeferredObject;

public final class AuthenticateAnonymousErrback implements Errback {
    public final DeferredObject deferred;

    public AuthenticateAnonymousErrback(DeferredObject deferredObject) {
        this.deferred = deferredObject;
    }

    /**
     * Passes the failure and the stored deferred to HLClient.onAuthenticateAnonymousFailed and
     * returns its result.
     */
    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLClient.onAuthenticateAnonymousFailed(this.deferred, th);
    }
}
