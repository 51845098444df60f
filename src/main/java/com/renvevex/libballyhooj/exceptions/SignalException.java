package com.renvevex.libballyhooj.exceptions;

/**
 * Thrown by Signal when no method of the target fits the name and arguments.
 */
public class SignalException extends Exception {
    public SignalException(String message) {
        super(message);
    }
}
