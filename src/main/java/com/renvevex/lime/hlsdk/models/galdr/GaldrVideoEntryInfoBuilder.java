/*
 * Collects session and contact details for an HLVideoEntryInfo. The constructor sets the session
 * id and token, setSession overwrites both from a GaldrSession, and setUser fills the avatar, name
 * and id from a User in one step. Because the setters overwrite one another, the last call wins
 * for each field. Any field never set is passed on as null. Each setter returns the builder, so
 * calls can be chained.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

import java.io.Serializable;

public class GaldrVideoEntryInfoBuilder {
    private String sessionId, sessionToken;
    private String contactAvatarUrl, contactDisplayName;
    private Serializable contactId;
    private String requestId;

    public GaldrVideoEntryInfoBuilder(String sessionId, String sessionToken){
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
    }

    public GaldrVideoEntryInfoBuilder setContactDisplayName(String name){
        contactDisplayName = name;
        return this;
    }

    public GaldrVideoEntryInfoBuilder setContactAvatarUrl(String avatarUrl){
        contactAvatarUrl = avatarUrl;
        return this;
    }

    public GaldrVideoEntryInfoBuilder setContactId(Serializable contactId){
        this.contactId = contactId;
        return this;
    }

    public GaldrVideoEntryInfoBuilder setUser(User user){
        contactAvatarUrl = user.getAvatarUrl();
        contactDisplayName = user.getName();
        contactId = user.getId();
        return this;
    }

    public GaldrVideoEntryInfoBuilder setSession(GaldrSession session){
        sessionId = session.getId();
        sessionToken = session.getToken();
        return this;
    }

    public GaldrVideoEntryInfoBuilder setRequestId(String requestId){
        this.requestId = requestId;
        return this;
    }

    /**
     * The display name comes before the avatar URL in the arguments, which is the reverse of the
     * field declaration order.
     */
    public HLVideoEntryInfo createGaldrVideoEntryInfo(){
        return new HLVideoEntryInfo(sessionId,
                sessionToken,
                contactDisplayName,
                contactAvatarUrl,
                contactId,
                requestId);
    }
}
