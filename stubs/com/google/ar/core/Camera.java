package com.google.ar.core;

import android.opengl.Matrix;

/**
 * Stand-in of ARCore's Camera (see ArCoreApk): the device camera at a frame, looking along the
 * -z axis of its pose, with a 60 degree vertical field of view over the image's aspect.
 */
public class Camera {
    static final float VERTICAL_FOV = 60f;

    private final Pose pose;
    private final float aspect;

    Camera(Pose pose, float aspect) {
        this.pose = pose;
        this.aspect = aspect;
    }

    public TrackingState getTrackingState() {
        return pose != null ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return pose != null ? TrackingFailureReason.NONE : TrackingFailureReason.CAMERA_UNAVAILABLE;
    }

    public Pose getDisplayOrientedPose() {
        return pose;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        float[] world = new float[16];
        pose.toMatrix(world, 0);
        Matrix.invertM(viewMatrix, offset, world, 0);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, VERTICAL_FOV, aspect, near, far);
    }
}
