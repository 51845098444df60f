/*
 * Lists the reasons a call can end, covering hang-ups on either side, declines, aborts, answers
 * elsewhere and session errors.
 */
package com.renvevex.lime.hlsdk.models.gss;

public enum CallEndReason {
    UNKNOWN,
    CLIENT_DISCONNECTED,
    REMOTE_HUNGUP,
    LOCAL_HUNGUP,
    DIALER_ABORTED,
    RECEIVER_DECLINED,
    ANSWERED_ON_ANOTHER_DEVICE,
    OT_SESSION_DISCONNECTED,
    OT_CONNECTION_DESTROYED,
    OT_ERROR
}
