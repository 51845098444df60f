package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.deferred.Errback;

import org.jdeferred2.impl.DeferredObject;

public final class CreateUserErrback implements Errback {
    public final DeferredObject deferred;

    public CreateUserErrback(DeferredObject deferredObject) {
        this.deferred = deferredObject;
    }

    /**
     * Passes the failure and the stored deferred to HLClient.onCreateUserFailed and returns its
     * result.
     */
    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLClient.onCreateUserFailed(this.deferred, th);
    }
}
