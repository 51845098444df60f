/*
 * Routes a failure to the captured manager's onUpdatePhotoTransformMatrixFailed with the matrix
 * stored at construction, and returns its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerUpdatePhotoTransformMatrixErrback implements Errback {

    public final HLGssVideoManager manager;

    public final float[] matrix;

    public HLGssVideoManagerUpdatePhotoTransformMatrixErrback(
            final HLGssVideoManager manager,
            final float[] matrix) {

        this.manager = manager;
        // Keeps the caller's array reference rather than a copy, so any later writes to that array
        // are what the handler sees.
        this.matrix = matrix;
    }

    @Override
    public Object eb(Throwable fail) throws Exception {
        return this.manager.onUpdatePhotoTransformMatrixFailed(this.matrix, fail);
    }
}
