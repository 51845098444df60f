/*
 * Routes a join failure to the captured manager's onJoinFailed and returns its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerJoinErrback implements Errback {

    /**
     * Fixed at construction, so each manager needs its own errback.
     */
    public final HLGssVideoManager manager;

    public HLGssVideoManagerJoinErrback(final HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public Object eb(Throwable fail) throws Exception {
        return this.manager.onJoinFailed(fail);
    }
}
