package com.renvevex.lime.hlsdk.models.renderer.camera;

/**
 * Work for HLCamera's handler thread. A message's 'what' is the constant's ordinal.
 */
public enum CameraMessage {
    OPEN_CAMERA,
    RELEASE_CAMERA,
    FREEZE,
    START_PREVIEW,
    STOP_PREVIEW
}
