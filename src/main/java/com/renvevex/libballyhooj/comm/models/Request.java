/*
 * A Transmittable that carries a method name and a parameter array, both stored as passed. Payload
 * streams are optional: the two-argument constructor keeps the inherited empty array.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;

public class Request extends Transmittable {
    private final String mMethod;
    private final Object[] mParams;

    public Request(String method, Object[] params) {
        mMethod = method;
        mParams = params;
    }

    public Request(String method, Object[] params, InputStream[] payloads) {
        mMethod = method;
        mParams = params;
        mPayloads = payloads;
    }

    public String getMethod() { return mMethod; }
    public Object[] getParams() { return mParams; }
}
