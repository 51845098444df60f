package com.google.ar.core;

/**
 * Stand-in of ARCore's Plane (see ArCoreApk): a flat rectangle the session found, centred on its
 * pose, with its normal along the pose's y axis and its extents along x and z.
 */
public class Plane implements Trackable {

    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    /** Whether the pose's position, put on the plane, lies inside its rectangle. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverseTransformPoint(pose.translation());
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[2]) <= extentZ / 2;
    }
}
