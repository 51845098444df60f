/*
 * Stand-in for the OpenTok Android SDK's OpentokError (the SDK's build cannot load here): the
 * errors the in-process video service reports to its listeners.
 */
package com.opentok.android;

public class OpentokError {
    public enum ErrorDomain { SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain }

    public enum ErrorCode {
        /** The media connection could not be set up in time (never happens in process). */
        ConnectionTimedOut,
        /** Publishing or subscribing on a session that is not connected. */
        SessionDisconnected,
        /** Subscribing to a stream that is no longer published. */
        StreamNotFound
    }

    private final ErrorDomain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorDomain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorDomain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
