package com.renvevex.lime.hlsdk.client.model;

/**
 * Why a video request got no answer. The code is the number sent with
 * session_decline_video_request and received with session_video_request_declined.
 */
public enum NoAnswerReason {
    CALL_DECLINED(0),
    CALL_BUSY(1),
    CALL_NO_ANSWER_TIMEOUT(2),
    NO_EXPERTS_AVAILABLE(3);

    private final int code;

    NoAnswerReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
