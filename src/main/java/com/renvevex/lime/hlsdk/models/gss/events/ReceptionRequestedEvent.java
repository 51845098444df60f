package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.ReceptionUser;

/**
 * A guest waits in reception to be let into the session.
 */
public class ReceptionRequestedEvent {

    private final ReceptionUser user;

    public ReceptionRequestedEvent(ReceptionUser user) {
        this.user = user;
    }

    public ReceptionUser getUser() {
        return user;
    }
}
