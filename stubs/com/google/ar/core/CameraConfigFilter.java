package com.google.ar.core;

import java.util.EnumSet;

/** Stand-in of ARCore's CameraConfigFilter (see ArCoreApk): the frame rates a config may have. */
public class CameraConfigFilter {
    EnumSet<CameraConfig.TargetFps> targetFps = EnumSet.allOf(CameraConfig.TargetFps.class);

    public CameraConfigFilter(Session session) {
    }

    public CameraConfigFilter setTargetFps(EnumSet<CameraConfig.TargetFps> fps) {
        targetFps = fps;
        return this;
    }
}
