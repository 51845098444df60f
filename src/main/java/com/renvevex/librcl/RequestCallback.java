package com.renvevex.librcl;

/**
 * Told how an OutgoingRequest ended: with the response of the same UID, or with a failure (timeout,
 * connection lost).
 */
public interface RequestCallback {

    void requestCompleted(OutgoingRequest request, IncomingResponse response);

    void requestFailed(OutgoingRequest request, Exception cause);
}
