/*
 * Routes a failure to the captured manager's onRefreshStateFailed and returns its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerHandleInvalidStateErrback implements Errback {

    /**
     * Fixed at construction, so each manager needs its own errback rather than a shared one.
     */
    public final HLGssVideoManager manager;

    public HLGssVideoManagerHandleInvalidStateErrback(final HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public Object eb(Throwable fail) throws Exception {
        return this.manager.onRefreshStateFailed(fail);
    }
}
