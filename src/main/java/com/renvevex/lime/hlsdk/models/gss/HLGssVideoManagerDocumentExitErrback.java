/*
 * Passes a document-exit failure to the static HLGssVideoManager.onDocumentExitFailed and returns
 * its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerDocumentExitErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerDocumentExitErrback
            INSTANCE = new HLGssVideoManagerDocumentExitErrback();

    private HLGssVideoManagerDocumentExitErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onDocumentExitFailed(fail);
    }
}
