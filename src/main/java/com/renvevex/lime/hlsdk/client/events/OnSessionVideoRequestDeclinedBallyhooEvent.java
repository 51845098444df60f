/*
 * Session event for a declined video request, pairing the entry info and optional error of the
 * base with a NoAnswerReason and a free-text message.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

public class OnSessionVideoRequestDeclinedBallyhooEvent extends HLSessionEvent {

    private NoAnswerReason reason;
    private String message;

    /**
     * Without an error argument, getError returns null; reason and message are stored as given,
     * null included.
     */
    public OnSessionVideoRequestDeclinedBallyhooEvent(HLVideoEntryInfo videoEntryInfo, NoAnswerReason reason, String message) {
        super(videoEntryInfo);
        this.reason = reason;
        this.message = message;
    }

    public OnSessionVideoRequestDeclinedBallyhooEvent(HLVideoEntryInfo videoEntryInfo, Throwable error, NoAnswerReason reason, String message) {
        super(videoEntryInfo, error);
        this.reason = reason;
        this.message = message;
    }

    public NoAnswerReason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
