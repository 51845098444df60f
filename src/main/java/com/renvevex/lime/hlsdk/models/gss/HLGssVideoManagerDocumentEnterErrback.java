/*
 * Passes a document-enter failure to the static HLGssVideoManager.onDocumentEnterFailed and
 * returns its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerDocumentEnterErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerDocumentEnterErrback
            INSTANCE = new HLGssVideoManagerDocumentEnterErrback();

    private HLGssVideoManagerDocumentEnterErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onDocumentEnterFailed(fail);
    }
}
