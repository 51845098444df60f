package com.google.ar.core;

/** Stand-in of ARCore's Anchor (see ArCoreApk): a fixed pose the session keeps until detached. */
public class Anchor {
    private final Session session;
    private final Pose pose;
    private volatile TrackingState state = TrackingState.TRACKING;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return state;
    }

    public void detach() {
        state = TrackingState.STOPPED;
        session.detached(this);
    }
}
