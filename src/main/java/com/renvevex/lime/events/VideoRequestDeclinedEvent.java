/*
 * Holds, unchanged after construction, the reason, message and contact name of an unanswered video
 * request.
 */
package com.renvevex.lime.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

/**
 * A video request got no answer, for the given reason.
 */
public class VideoRequestDeclinedEvent {

    private final NoAnswerReason mReason;
    private final String mMessage;
    private final String mContactDisplayName;

    public VideoRequestDeclinedEvent(NoAnswerReason reason, String message, String contactDisplayName) {
        mReason = reason;
        mMessage = message;
        mContactDisplayName = contactDisplayName;
    }

    /**
     * Each reason carries the number used on the wire, for example CALL_BUSY with code 1.
     */
    public NoAnswerReason getReason() {
        return mReason;
    }

    public String getContactDisplayName() {
        return mContactDisplayName;
    }
}
