/*
 * Lightweight participant with an id, a name, a username and an avatar, the form GaldrSession
 * keeps in its users array.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;

public class User extends AbstractNamedIdentifiable<Serializable> implements HasUsername {

    private String mUsername;
    private Avatar mAvatar;

    /**
     * Leaves username and avatar null.
     */
    public User() {
    }

    public User(Serializable id, String name, String username, Avatar avatar) {
        super(id, name);
        this.mUsername = username;
        this.mAvatar = avatar;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    public String getAvatarUrl() {
        // Needs a non-null avatar; an instance made with the no-argument constructor throws
        // NullPointerException here.
        return mAvatar.getUrl();
    }
}
