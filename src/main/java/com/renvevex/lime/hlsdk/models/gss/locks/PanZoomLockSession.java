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
            return settledUnder(pushLock, videoManager.runBlock(() -> true));
        }
        return settledUnder(pushLock, videoManager.updatePhotoTransformMatrix(matrix));
    }

    /**
     * Hands on the outcome of what was sent, settled while the given lock is held. A session's
     * last flush registers LockManager.endLockSession's two blocks under its pushLock; the
     * outcome arrives on the main thread, and a block registered while the release block runs there
     * was never run, which left the dead session current and queued every later session for good.
     */
    static Deferred settledUnder(Object lock, Deferred sent) {
        Deferred settled = new Deferred();
        sent.addBlocks(result -> {
            synchronized (lock) {
                settled.resolve(result);
            }
            return null;
        }, e -> {
            synchronized (lock) {
                settled.reject(e);
            }
            return e;
        });
        return settled;
    }
}
