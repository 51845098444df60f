/*
 * Passes a page-ready failure to the static HLGssVideoManager.onDocumentPageReadyFailed and
 * returns its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerDocumentPageReadyErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerDocumentPageReadyErrback
            INSTANCE = new HLGssVideoManagerDocumentPageReadyErrback();

    private HLGssVideoManagerDocumentPageReadyErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onDocumentPageReadyFailed(fail);
    }
}
