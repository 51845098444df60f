package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.models.RejectedReason;

/**
 * Outcome of joining the GSS session. On failure the reason is read from the error: a busy-call
 * error means the session is full (the outgoing screen then shows the busy message), and the code
 * of RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID means an incompatible schema.
 */
public class GssSessionJoinedEvent {

    private final boolean successful;
    private final Throwable error;

    public GssSessionJoinedEvent(boolean successful, Throwable error) {
        this.successful = successful;
        this.error = error;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isSessionUserExceeded() {
        return error != null && BallyhooExceptionDB.isCallBusyException(error);
    }

    public boolean isSchemaInvalid() {
        return error != null && BallyhooExceptionDB.getErrorCode(error)
                == RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID.getReasonId();
    }
}
