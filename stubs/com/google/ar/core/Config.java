/*
 * Keeps the chosen modes in fields that the stub Session reads when it finds planes; the session
 * argument is ignored.
 */
package com.google.ar.core;

/** Stand-in of ARCore's Config (see ArCoreApk): what the session finds and how it updates. */
public class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }

    public enum FocusMode { FIXED, AUTO }

    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    FocusMode focusMode = FocusMode.FIXED;
    UpdateMode updateMode = UpdateMode.BLOCKING;

    public Config(Session session) {
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }

    public Config setUpdateMode(UpdateMode mode) {
        updateMode = mode;
        return this;
    }
}
