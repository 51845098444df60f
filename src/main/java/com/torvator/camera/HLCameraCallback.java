package com.torvator.camera;

/**
 * What a camera reports to the call.
 */
public interface HLCameraCallback {
    void onCameraOpened(int cameraId);

    void onCameraOpenError(int cameraId);

    void onCameraReleased();

    void onCameraFreezeStateChanged(FrozenState state);

    /**
     * @param data     an NV21 frame
     * @param rotation degrees the frame must be turned to be upright
     */
    void onFrameCaptured(byte[] data, int width, int height, int rotation, int cameraId);

    /**
     * @param jpeg       the frozen picture as JPEG
     * @param rotation   degrees the picture must be turned to be upright
     * @param arMetaData the AR state of the picture, or null when it has none
     */
    void onFrozenImageCaptured(byte[] jpeg, int rotation, Object arMetaData);

    /** An external camera (such as the head-up display's, id 102) was plugged in. */
    void onExternalCameraConnected(int cameraId);

    void onExternalCameraDisconnected(int cameraId);

    boolean isThisCameraActive(HLCameraInterface camera);
}
