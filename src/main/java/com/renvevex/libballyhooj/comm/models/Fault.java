package com.renvevex.libballyhooj.comm.models;

/**
 * A failed answer to a Request: a Ballyhoo error code and its message.
 */
public class Fault extends Transmittable {
    private final int mCode;
    private final String mMessage;

    public Fault(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() { return mCode; }
    public String getMessage() { return mMessage; }
}
