package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

/**
 * Receives GSS state changes from GssStateChangeProcessor in revision order.
 */
public interface OrderedGssStateChangeHandler {

    /**
     * While false, the processor keeps the changes queued.
     */
    boolean canProcessCommands();

    void handleStateChange(String userId, String sessionId, String from, GssStateCommand command, int revision);

    /**
     * Called when queued changes can no longer be applied in order and the whole state must be
     * fetched again.
     */
    void handleInvalidState();
}
