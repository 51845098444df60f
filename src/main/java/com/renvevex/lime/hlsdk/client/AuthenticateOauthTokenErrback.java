package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.deferred.Errback;

import org.jdeferred2.impl.DeferredObject;

public final class AuthenticateOauthTokenErrback implements Errback {
    public final DeferredObject deferred;

    public AuthenticateOauthTokenErrback(DeferredObject deferredObject) {
        this.deferred = deferredObject;
    }

    /**
     * Passes the failure and the stored deferred to HLClient.onAuthenticateOauthTokenFailed and
     * returns its result.
     */
    @Override
    public final Object eb(Throwable it) throws Exception {
        return HLClient.onAuthenticateOauthTokenFailed(this.deferred, it);
    }
}
