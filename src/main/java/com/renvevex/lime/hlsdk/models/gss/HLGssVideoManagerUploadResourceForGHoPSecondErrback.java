/*
 * Passes a failure to a static HLGssVideoManager handler and returns that handler's result
 * unchanged, as one stateless shared instance.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Second uploadResourceForGHoP failure handler, targeting onInitiatePhotoModeFailed rather
 * than the First class's $31.
 */
public final class HLGssVideoManagerUploadResourceForGHoPSecondErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance; this is why
     * the First and Second errbacks are separate classes rather than one parameterized errback.
     */
    public static final HLGssVideoManagerUploadResourceForGHoPSecondErrback
            INSTANCE = new HLGssVideoManagerUploadResourceForGHoPSecondErrback();

    private HLGssVideoManagerUploadResourceForGHoPSecondErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onInitiatePhotoModeFailed(fail);
    }
}
