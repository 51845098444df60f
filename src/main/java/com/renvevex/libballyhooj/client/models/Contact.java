/*
 * Full contact record, placed on the Callable base as type CONTACT, adding username, email,
 * status, token, tags and enterprise ids. It also reports whether the contact is anonymous, judged
 * from its id.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.HasEmail;
import com.renvevex.libballyhooj.model.HasToken;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact extends Callable<Serializable> implements HasUsername, HasEmail, HasToken {

    private String mUsername;
    /**
     * The constructor always overwrites this default, so null can still be stored if null is
     * passed in.
     */
    private String mEmail = "";
    private String mStatus;
    private String mToken;
    private List<String> mTags;
    private List<Integer> mEnterpriseIds;

    public Contact(Serializable id, String displayName, String username,
                   String email, String status, Avatar avatar, String token, boolean available,
                   List<String> tags, List<Integer> enterpriseIds) {
        // The final flag is passed as true, the position BriefContact fills with its teamMember
        // argument.
        super(id, displayName, avatar, available, CallableType.CONTACT, true);
        // These empty lists are replaced a few lines below by the caller's lists. The stored lists
        // are the caller's own objects, and a null argument leaves the field null.
        this.mTags = new ArrayList<>();
        this.mEnterpriseIds = new ArrayList<>();
        this.mUsername = username;
        this.mEmail = email;
        this.mStatus = status;

        this.mToken = token;
        this.mTags = tags;
        this.mEnterpriseIds = enterpriseIds;
    }

    public boolean isAnonymous() {
        // Same rule as BriefContact: a null id, or an id whose string form contains "anon" such as
        // "anon-3", is anonymous.
        return getId() == null || getId().toString().contains("anon");
    }

    @Override
    public String getUsername() {
        return this.mUsername;
    }

    @Override
    public String getEmail() {
        return this.mEmail;
    }

    public String getStatus() {
        return this.mStatus;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    /**
     * Returns the stored list itself, so changes to it show up in this contact.
     */
    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        this.mTags = tags;
    }

    public List<Integer> getEnterpriseIds() {
        return this.mEnterpriseIds;
    }
}
