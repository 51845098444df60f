package com.google.ar.core;

/** Stand-in of ARCore's TrackingFailureReason (see ArCoreApk). */
public enum TrackingFailureReason { NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE }
