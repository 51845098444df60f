package com.torvator.camera;

/**
 * A camera the call can take its video from (the device camera, the AR camera or an external
 * one). Results come back through {@link HLCameraCallback}.
 */
public interface HLCameraInterface {
    void openCamera(HLCameraSetup setup);

    void swapCamera(HLCameraSetup setup);

    void releaseCamera();

    /**
     * @param rotation the display rotation (a Surface.ROTATION_* value)
     * @return the rotation in degrees that frames of this camera need to be shown upright
     */
    int setCurrentRotation(int rotation);

    boolean isCameraOpen();

    int getOpenCameraId();

    int getNumberOfCameras();

    /**
     * @return whether the torch is now on
     */
    boolean setTorch(boolean torchOn);

    boolean isTorched();

    /**
     * Asks for the next picture to become the frozen image; see {@link FrozenState}.
     */
    void freeze();

    /**
     * Leaves the frozen state and delivers live frames again.
     */
    void startPreview();

    FrozenState getFrozenState();

    /** Drawable resource shown while this camera is on. */
    int getOnIcon();

    /** Drawable resource shown while this camera is off. */
    int getOffIcon();
}
