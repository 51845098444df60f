/*
 * Passes a failure to the static HLGssVideoManager.onUploadResourceForGHoPFailed and returns its
 * result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerUploadResourceForGHoPFirstErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerUploadResourceForGHoPFirstErrback
            INSTANCE = new HLGssVideoManagerUploadResourceForGHoPFirstErrback();

    private HLGssVideoManagerUploadResourceForGHoPFirstErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onUploadResourceForGHoPFailed(fail);
    }
}
