package com.google.ar.core;

/** Stand-in of ARCore's Trackable (see ArCoreApk): something the session tracks in the world. */
public interface Trackable {
    TrackingState getTrackingState();
}
