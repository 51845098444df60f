package com.renvevex.libballyhooj.comm.models;

/**
 * The answer to a Request: the returned value, with the message's headers and payloads.
 */
public class Response<T> extends Transmittable {
    private final T mResponse;

    public Response(T response) {
        mResponse = response;
    }

    public T getResponse() { return mResponse; }
}
