package com.torvator.camera;

/**
 * Freeze state of a camera: FREEZING while the still that will be frozen is being taken.
 */
public enum FrozenState {
    NOT_FROZEN,
    FREEZING,
    FROZEN
}
