package com.renvevex.libballyhooj.exceptions;

import com.renvevex.libballyhooj.comm.models.Fault;

/**
 * Turns an exception raised while answering a remote call into the Fault sent back: a
 * BallyhooException keeps its code and message, any other exception is a generic error.
 */
public class ExceptionMarshaller {
    private ExceptionMarshaller() {}

    public static Object dump(Exception e) {
        if (e instanceof BallyhooException) {
            return new Fault(((BallyhooException) e).getErrorCode(), e.getMessage());
        }
        return new Fault(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode(), e.toString());
    }
}
