/*
 * Event that carries a photo mode, an integer use-photo state and whether the local participant
 * started the change. All three are set in the constructor and only read afterward.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.PhotoModes;

/**
 * A photo resource state change
 */
public class PhotoResourceEvent{
    private PhotoModes photoMode;
    private int usePhotoState;
    private boolean localIsInitiator;

    public PhotoResourceEvent(PhotoModes photoMode, int usePhotoState, boolean localIsInitiator) {
        this.photoMode = photoMode;
        this.usePhotoState = usePhotoState;
        this.localIsInitiator = localIsInitiator;
    }

    public PhotoModes getPhotoMode() {
        return photoMode;
    }

    public int getUsePhotoState() {
        return usePhotoState;
    }

    public boolean isLocalIsInitiator() {
        return localIsInitiator;
    }
}
