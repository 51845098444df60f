/*
 * Passes a navigation-mode failure to the static
 * HLGssVideoManager.onDocumentSetNavigationModeFailed and returns its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerDocumentSetNavigationModeErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerDocumentSetNavigationModeErrback
            INSTANCE = new HLGssVideoManagerDocumentSetNavigationModeErrback();

    private HLGssVideoManagerDocumentSetNavigationModeErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onDocumentSetNavigationModeFailed(fail);
    }
}
