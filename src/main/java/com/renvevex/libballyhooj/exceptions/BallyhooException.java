package com.renvevex.libballyhooj.exceptions;

/**
 * An error with a Ballyhoo error code (see BallyhooExceptionDB). A fault from the other side of
 * the connection arrives as one, with the fault's code and message.
 */
public class BallyhooException extends Exception {
    private final int mErrorCode;

    public BallyhooException(int errorCode) {
        this(errorCode, "Ballyhoo error " + errorCode);
    }

    public BallyhooException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
