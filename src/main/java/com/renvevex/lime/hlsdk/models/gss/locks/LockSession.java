package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

/**
 * Interface to classes that handle creating and queueing operations on GSS resources.
 */
public interface LockSession<T> {
    /**
     * Queues one change; nothing is sent until the session's next update.
     */
    void addChange(String participantId, StateOperation op, T stateValue, TelestrationQueue.OperationType operationType);

    // Marks the session to end after its next update.
    void complete();

    /**
     * Stops updating and marks the session dead.
     */
    void invalidate();

    /**
     * LockManager calls this only after the lock has been granted.
     */
    void startUpdating();

    /**
     * True once the session has stopped updating for good.
     */
    boolean isDead();

    /**
     * Gets the period between updates, in milliseconds.
     */
    long getUpdatePeriod();

    /**
     * Gets resources that have been changed by this object.
     */
    List<GssStateCommand> getCommands();

    PhotoLockType getLockType();
}
