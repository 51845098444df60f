/*
 * Passes a page-upload failure to the static HLGssVideoManager.onDocumentUploadPageFailed and
 * returns its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerDocumentUploadPageErrback implements Errback {

    /**
     * Carries no state, so the private constructor keeps this as the only instance, shared by
     * every caller.
     */
    public static final HLGssVideoManagerDocumentUploadPageErrback
            INSTANCE = new HLGssVideoManagerDocumentUploadPageErrback();

    private HLGssVideoManagerDocumentUploadPageErrback() {}

    @Override
    public Object eb(Throwable fail) throws Exception {
        return HLGssVideoManager.onDocumentUploadPageFailed(fail);
    }
}
