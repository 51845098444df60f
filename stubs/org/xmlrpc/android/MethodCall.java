package org.xmlrpc.android;

import java.util.ArrayList;

/**
 * Stand-in for android-xmlrpc's MethodCall (no registry here serves android-xmlrpc): a parsed
 * XML-RPC request, its method name and its parameters in order. Built by the project's
 * BallyhooSerializer, read by MessageDecoder.
 */
public class MethodCall {
    private final String methodName;
    private final ArrayList<Object> params;

    public MethodCall(String methodName, ArrayList<Object> params) {
        this.methodName = methodName;
        this.params = params;
    }

    public String getMethodName() {
        return methodName;
    }

    public ArrayList<Object> getParams() {
        return params;
    }
}
