/*
 * Routes a failure to the captured finder's onCheckPendingCallFailed and returns its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLPendingCallFinderNextPendingCallErrback implements Errback {

    /**
     * Fixed at construction, so each finder needs its own errback.
     */
    public final HLPendingCallFinder finder;

    public HLPendingCallFinderNextPendingCallErrback(final HLPendingCallFinder finder) {
        this.finder = finder;
    }

    @Override
    public Object eb(Throwable fail) throws Exception {
        return this.finder.onCheckPendingCallFailed(fail);
    }
}
