/*
 * Errback that rejects the stored deferred with the failure it is handed and returns what reject
 * returns, which in jdeferred is that same deferred.
 */
package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.deferred.Errback;

import org.jdeferred2.impl.DeferredObject;

public final class RejectErrback implements Errback {
    public final DeferredObject deferred;

    public RejectErrback(DeferredObject deferredObject) {
        this.deferred = deferredObject;
    }

    @Override
    public final Object eb(Throwable th) {
        return this.deferred.reject(th);
    }
}
