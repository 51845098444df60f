package com.renvevex.libballyhooj.model;

import com.renvevex.libballyhooj.client.models.Avatar;

/**
 * Something the user can call: a contact or an on-call group. Two free text slots
 * (extended info 1 and 2) carry what a list row shows under the name, e.g. title and location.
 */
public abstract class Callable<T> extends AbstractNamedIdentifiable<T> {

    public enum CallableType {
        CONTACT,
        ON_CALL_GROUP
    }

    private final CallableType type;
    /**
     * Starts as an empty Avatar (url ""), so rows built with the type-only constructor still have an
     * avatar url. The full constructor keeps what it is given.
     */
    private Avatar avatar = new Avatar();
    private boolean available;
    private boolean teamMember;
    private boolean favorite;
    private String extendedInfo1;
    private String extendedInfo2;

    public Callable(CallableType type) {
        this.type = type;
    }

    public Callable(T id, String name, Avatar avatar, boolean available, CallableType type, boolean teamMember) {
        super(id, name);
        this.avatar = avatar;
        this.available = available;
        this.type = type;
        this.teamMember = teamMember;
    }

    public CallableType getType() {
        return type;
    }

    public String getAvatarUrl() {
        return avatar.getUrl();
    }

    /**
     * A callable outside the user's team cannot be called directly: the list greys it out and a
     * call offers a contact invitation instead (RecyclerViewFragment, CallableViewHolder).
     * Availability is not part of it: the server answers a call to an unavailable user with its own
     * error and reason.
     */
    public boolean isReachable() {
        return teamMember;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getExtendedInfo1() {
        return extendedInfo1;
    }

    public void setExtendedInfo1(String extendedInfo1) {
        this.extendedInfo1 = extendedInfo1;
    }

    public String getExtendedInfo2() {
        return extendedInfo2;
    }

    public void setExtendedInfo2(String extendedInfo2) {
        this.extendedInfo2 = extendedInfo2;
    }
}
