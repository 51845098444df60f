/*
 * Carries the arguments of HLCameraInterface.openCamera and swapCamera; both fields can be changed
 * after construction through the setters.
 */
package com.torvator.camera;

/**
 * Which camera to open and the call profile that sizes its capture.
 */
public class HLCameraSetup {
    private int cameraId;
    /**
     * Stored as given, null included; nothing in this class checks it.
     */
    private CallProfile callProfile;

    public HLCameraSetup(int cameraId, CallProfile callProfile) {
        this.cameraId = cameraId;
        this.callProfile = callProfile;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }

    public void setCallProfile(CallProfile callProfile) {
        this.callProfile = callProfile;
    }
}
