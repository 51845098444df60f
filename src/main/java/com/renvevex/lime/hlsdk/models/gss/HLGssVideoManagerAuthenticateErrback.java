/*
 * Routes an authentication failure to the onAuthenticateFailed method of the HLGssVideoManager
 * captured at construction and returns its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerAuthenticateErrback implements Errback {

    /**
     * Fixed at construction, so each manager needs its own errback.
     */
    public final HLGssVideoManager manager;

    public HLGssVideoManagerAuthenticateErrback(final HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public Object eb(Throwable fail) throws Exception {
        return this.manager.onAuthenticateFailed(fail);
    }
}
