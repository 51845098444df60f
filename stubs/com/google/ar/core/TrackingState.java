package com.google.ar.core;

/** Stand-in of ARCore's TrackingState (see ArCoreApk). */
public enum TrackingState { TRACKING, PAUSED, STOPPED }
