package com.renvevex.lime.hlsdk.models.renderer.events;

/**
 * A participant's camera was turned on or off. isLocal tells whether it is this device's.
 */
public class CameraOnOffEvent {

    private final boolean local;
    private final boolean on;

    public CameraOnOffEvent(boolean local, boolean on) {
        this.local = local;
        this.on = on;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isOn() {
        return on;
    }
}
