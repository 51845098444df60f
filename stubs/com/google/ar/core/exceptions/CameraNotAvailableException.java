package com.google.ar.core.exceptions;

/** Stand-in of ARCore's CameraNotAvailableException (see com.google.ar.core.ArCoreApk). */
public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException(String message) {
        super(message);
    }
}
