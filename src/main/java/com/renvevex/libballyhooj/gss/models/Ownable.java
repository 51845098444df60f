package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.AbstractIdentifiable;

/**
 * A telestration item: identified by its id within its collection, and owned by the participant
 * who drew it.
 */
public abstract class Ownable extends AbstractIdentifiable<String> {

    private String owner;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
