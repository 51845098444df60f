/*
 * Pending or sent contact request: who it is from or to, their email, a direction string, when it
 * was sent and an avatar. The avatar URL is read through getAvatarUrl.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.HasEmail;

import java.io.Serializable;
import java.util.Date;

public class ContactRequest extends AbstractNamedIdentifiable<Serializable> implements HasEmail {

    private String mEmail;
    private String mDirection;
    private Date mSentAt;
    private Avatar mAvatar;

    /**
     * Leaves every field null, the avatar included.
     */
    public ContactRequest() {
    }

    public ContactRequest(Serializable id, String name, String email,
                          String direction, Date sentAt, Avatar avatar) {
        super(id, name);
        this.mEmail = email;
        this.mDirection = direction;
        this.mSentAt = sentAt;
        this.mAvatar = avatar;
    }

    @Override
    public String getEmail() {
        return this.mEmail;
    }

    /**
     * Returned as the raw string it was built with, without checking it.
     */
    public String getDirection() {
        return mDirection;
    }

    public Date getSentAt() {
        return mSentAt;
    }

    public String getAvatarUrl() {
        // Needs a non-null avatar; an instance made with the no-argument constructor throws
        // NullPointerException here.
        return mAvatar.getUrl();
    }
}
