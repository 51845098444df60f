package com.renvevex.lime.hlsdk.models.renderer.camera;

import com.google.ar.core.Anchor;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;

import java.util.Collection;

/**
 * Hears from ARCamera about tracking and anchors. Both calls come from the camera's worker thread.
 */
public interface ARCameraDelegate {

    void onCameraStatusChanged(ARCamera camera, TrackingState state, TrackingFailureReason reason);

    void onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors);
}
