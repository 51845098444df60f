package com.google.ar.core;

/** Stand-in of ARCore's Point (see ArCoreApk): a tracked feature point at a pose. */
public class Point implements Trackable {
    private final Pose pose;

    Point(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }
}
