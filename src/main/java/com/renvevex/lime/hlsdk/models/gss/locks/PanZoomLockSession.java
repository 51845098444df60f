package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.Collections;
import java.util.List;

/**
 * Sends the photo transformation matrix while the pan/zoom lock is held. Only the latest matrix
 * matters, so each update sends the last one added since the previous update.
 */
public class PanZoomLockSession extends LockSessionBase<float[]> {

    private static final long UPDATE_DELAY = 0;
    private static final long UPDATE_PERIOD = 100;

    private float[] pendingMatrix;

    public PanZoomLockSession(HLGssVideoManager videoManager) {
        super(videoManager, UPDATE_DELAY, UPDATE_PERIOD, PhotoLockType.PAN_ZOOM);
    }

    /**
     * Only the matrix is used; callers pass null for the rest.
     */
    @Override
    public void addChange(String participantId, StateOperation op, float[] matrix, TelestrationQueue.OperationType operationType) {
        synchronized (pushLock) {
            pendingMatrix = matrix;
        }
    }

    @Override
    public List<GssStateCommand> getCommands() {
        synchronized (pushLock) {
            return pendingMatrix == null ? Collections.emptyList()
                    : Collections.singletonList(videoManager.getGssSessionState().buildUpdatePhotoTransformMatrixCommand(pendingMatrix));
        }
    }

    @Override
    Deferred performUpdate() {
        float[] matrix = pendingMatrix;
        pendingMatrix = null;
        if (matrix == null) {
            return videoManager.runBlock(() -> true);
        }
        return videoManager.updatePhotoTransformMatrix(matrix);
    }
}
