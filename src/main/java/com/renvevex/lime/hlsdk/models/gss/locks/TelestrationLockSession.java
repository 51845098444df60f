package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

/**
 * Queues telestration changes (path, operation, parameters) and sends what is queued as one batch
 * every update period while the telestration lock is held.
 */
public class TelestrationLockSession extends LockSessionBase<List<?>> {

    private static final long UPDATE_DELAY = 0;
    private static final long UPDATE_PERIOD = 100;

    private final TelestrationQueue queue = new TelestrationQueue();

    public TelestrationLockSession(HLGssVideoManager videoManager) {
        super(videoManager, UPDATE_DELAY, UPDATE_PERIOD, PhotoLockType.TELESTRATION);
    }

    /**
     * The first argument is the state path of the change.
     */
    @Override
    public void addChange(String path, StateOperation op, List<?> stateValue, TelestrationQueue.OperationType operationType) {
        queue.addToQueue(path, op, stateValue, operationType);
    }

    /**
     * Drains the queue.
     */
    @Override
    public List<GssStateCommand> getCommands() {
        return queue.getCommandQueue();
    }

    @Override
    Deferred performUpdate() {
        List<GssStateCommand> commands = getCommands();
        if (commands.isEmpty()) {
            return PanZoomLockSession.settledUnder(pushLock, videoManager.runBlock(() -> true));
        }
        return PanZoomLockSession.settledUnder(pushLock,
                videoManager.getTelestrationCommunicator().sendTelestrationMessages(commands));
    }
}
