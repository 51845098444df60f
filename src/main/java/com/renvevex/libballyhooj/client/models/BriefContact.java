/*
 * Summary form of a contact, placed on the Callable base as type CONTACT with a username and an
 * active flag. Title and location are not separate fields: they are kept in the base's two
 * extended-info slots and read back from there.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;

public class BriefContact extends Callable<Serializable> implements HasUsername {

    private String username;
    private boolean isActive;

    /**
     * Leaves username null and isActive false.
     */
    public BriefContact() {
        super(CallableType.CONTACT);
    }

    public BriefContact(Serializable id, String name, String username, Avatar avatar, boolean available, String title, String location, boolean teamMember, boolean isActive) {
        super(id, name, avatar, available, CallableType.CONTACT, teamMember);
        this.username = username;
        this.isActive = isActive;
        // The title goes in slot 1 and the location in slot 2, matching getTitle and getLocation
        // below.
        setExtendedInfo1(title);
        setExtendedInfo2(location);
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    public String getTitle() {
        return this.getExtendedInfo1();
    }

    public String getLocation() {
        return this.getExtendedInfo2();
    }

    public boolean isAnonymous() {
        // Checks the id's string form, so an id of "anon-7" counts as anonymous, as does a null
        // id.
        return getId() == null || getId().toString().contains("anon");
    }

    public boolean isActive() {
        return isActive;
    }
}
