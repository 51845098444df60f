/*
 * Routes a resource fetch failure to the captured manager's onGetResourceFailed, passing the
 * resourceId stored at construction along with the failure, and returns its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerGetResourceErrback implements Errback {

    public final HLGssVideoManager manager;

    /**
     * Kept so the handler knows which resource failed; because it is final, each requested id
     * needs its own errback.
     */
    public final String resourceId;

    public HLGssVideoManagerGetResourceErrback(
            final HLGssVideoManager manager,
            final String resourceId) {

        this.manager = manager;
        this.resourceId = resourceId;
    }

    @Override
    public Object eb(final Throwable fail) throws Exception {
        return this.manager.onGetResourceFailed(this.resourceId, fail);
    }
}
