/*
 * Event holding only the doc-sharing mode that applied before the change, set in the constructor
 * and returned by its getter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;

public class DocSharingModeChangedEvent{
    private DocSharingModes oldMode;

    public DocSharingModeChangedEvent(DocSharingModes oldMode) {
        this.oldMode = oldMode;
    }

    public DocSharingModes getOldMode() {
        return oldMode;
    }
}
