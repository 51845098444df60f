package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

/**
 * Asks the client state to call the given contact. The contact token is null when the caller has
 * none.
 */
public class StartVideoSessionEvent {

    private final BriefContact contact;
    private final String contactToken;

    public StartVideoSessionEvent(BriefContact contact) {
        this(contact, null);
    }

    public StartVideoSessionEvent(BriefContact contact, String contactToken) {
        this.contact = contact;
        this.contactToken = contactToken;
    }

    public BriefContact getContact() {
        return contact;
    }
}
