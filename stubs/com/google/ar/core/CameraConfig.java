package com.google.ar.core;

import android.util.Size;

/** Stand-in of ARCore's CameraConfig (see ArCoreApk): one way the session can run the camera. */
public class CameraConfig {
    public enum FacingDirection { BACK, FRONT }

    public enum TargetFps { TARGET_FPS_30, TARGET_FPS_60 }

    private final String cameraId;
    private final FacingDirection facing;
    private final Size imageSize;
    final TargetFps fps;

    CameraConfig(String cameraId, FacingDirection facing, Size imageSize, TargetFps fps) {
        this.cameraId = cameraId;
        this.facing = facing;
        this.imageSize = imageSize;
        this.fps = fps;
    }

    public String getCameraId() {
        return cameraId;
    }

    public FacingDirection getFacingDirection() {
        return facing;
    }

    /** The size of the CPU image. */
    public Size getImageSize() {
        return imageSize;
    }

    /** The GPU texture has the size of the image here. */
    public Size getTextureSize() {
        return imageSize;
    }
}
