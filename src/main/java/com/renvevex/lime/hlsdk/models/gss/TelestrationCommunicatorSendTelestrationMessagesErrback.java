/*
 * Routes a send failure to the captured communicator's onSendTelestrationMessagesFailed with the
 * message list stored at construction, and returns the handler's result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

import java.util.List;

public final class TelestrationCommunicatorSendTelestrationMessagesErrback implements Errback {

    public final TelestrationCommunicator communicator;

    /**
     * A raw List held by reference, not copied, so the handler receives whatever the list holds
     * when the failure arrives, including any changes made after construction.
     */
    public final List messages;

    public TelestrationCommunicatorSendTelestrationMessagesErrback(
            final TelestrationCommunicator communicator,
            final List messages) {

        this.communicator = communicator;
        this.messages = messages;
    }

    @Override
    public Object eb(Throwable fail) throws Exception {
        return this.communicator.onSendTelestrationMessagesFailed(
                this.messages,
                fail);
    }
}
