package com.renvevex.lime.hlsdk.models.renderer.telestration;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects state commands to be sent. getCommandQueue drains it.
 */
public class TelestrationQueue {
    private final List<GssStateCommand> mCommands = new ArrayList<>();

    public int getCommandQueueSize() {
        synchronized (mCommands) {
            return mCommands.size();
        }
    }

    /**
     * Copies and empties the queue in one locked step, so each command is handed out exactly once.
     */
    public List<GssStateCommand> getCommandQueue() {
        synchronized (mCommands) {
            List<GssStateCommand> duplicatedCommands = new ArrayList<>(mCommands);
            mCommands.clear();
            return duplicatedCommands;
        }
    }

    /**
     * ADD always enqueues. REPLACE on a queued path and operation overwrites that command's params
     * in place. APPEND keeps the queued command and drops the new params. Either way the command
     * keeps its original queue position.
     */
    public void addToQueue(String path, StateOperation stateOperation, List<?> params, OperationType operationType) {
        // The look-up and the add hold the queue's lock, as getCommandQueue and clear do.
        synchronized (mCommands) {
            //For replace/append operations check whether the same path and operation is already queued.
            //If present, replace its params for a replace operation; an append operation keeps the queued command as is.
            if(operationType == OperationType.REPLACE || operationType == OperationType.APPEND) {
                for (GssStateCommand command : mCommands) {
                    if (command.getPath().equals(path) && command.getStateOperation().equals(stateOperation)) {
                        if(operationType == OperationType.REPLACE) {
                            command.setParameters(params);
                        }

                        return;
                    }
                }
            }

            GssStateCommand command = new GssStateCommand(path, stateOperation, params);
            this.mCommands.add(command);
        }
    }

    public void clear() {
        synchronized (mCommands) {
            this.mCommands.clear();
        }
    }

    public enum OperationType
    {
        ADD,
        REPLACE,
        APPEND
    }
}
