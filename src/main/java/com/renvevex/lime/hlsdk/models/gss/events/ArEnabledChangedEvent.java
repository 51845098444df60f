package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Event that occurs when the ARenabled bool changes
 */
public class ArEnabledChangedEvent {

    /**
     * Set once in the constructor; the event carries only the new value.
     */
    final boolean isArEnabled;

    public ArEnabledChangedEvent(boolean arEnabled){
        isArEnabled = arEnabled;
    }

    public boolean isArEnabled(){
        return isArEnabled;
    }
}
