/*
 * Event carrying the doc-sharing mode held before a state refresh; its package-private field can
 * also be read directly within this package.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;

public class GssStateRefreshedEvent {
    DocSharingModes mOldDocSharingMode;

    public GssStateRefreshedEvent (DocSharingModes oldMode){
        mOldDocSharingMode = oldMode;
    }

    public DocSharingModes getOldDocSharingMode() {
        return mOldDocSharingMode;
    }
}
