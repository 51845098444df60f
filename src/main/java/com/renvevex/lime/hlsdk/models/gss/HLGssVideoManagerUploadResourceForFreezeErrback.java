/*
 * Passes a failure to the static HLGssVideoManager.onUploadResourceForFreezeFailed and returns its
 * result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerUploadResourceForFreezeErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerUploadResourceForFreezeErrback
            INSTANCE = new HLGssVideoManagerUploadResourceForFreezeErrback();

    private HLGssVideoManagerUploadResourceForFreezeErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onUploadResourceForFreezeFailed(fail);
    }
}
