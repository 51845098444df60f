/*
 * Call session with a string id, a token, a participant array, an optional PIN, an update time and
 * a video flag. Besides plain getters and setters, getNextOtherUser picks the first participant
 * whose id differs from the caller's id.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractIdentifiable;
import com.renvevex.libballyhooj.model.HasToken;

import java.io.Serializable;
import java.util.Date;

public class GaldrSession extends AbstractIdentifiable<String> implements HasToken {

    private String mToken;

    /**
     * Stored and returned as the same array object, with no copy made.
     */
    private User[] mUsers;
    private String mPin;
    private Date mUpdatedAt;
    private boolean mVideoActive;

    public GaldrSession(String sid, String token, User[] users,
                        Date updatedAt, boolean videoActive) {
        // Sessions without a PIN delegate here with pin set to null.
        this(sid, token, users, null, updatedAt, videoActive);
    }

    public GaldrSession(String sid, String token, User[] users, String pin,
                        Date updatedAt, boolean videoActive) {
        super(sid);
        this.mToken = token;
        this.mUsers = users;
        this.mPin = pin;
        this.mUpdatedAt = updatedAt;
        this.mVideoActive = videoActive;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public User[] getUsers() {
        return mUsers;
    }

    public void setUsers(User[] users) {
        this.mUsers = users;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        this.mPin = pin;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public boolean isVideoActive() {
        return mVideoActive;
    }

    public void setVideoActive(boolean videoActive) {
        this.mVideoActive = videoActive;
    }

    /**
     * Walks the users in array order and returns the first one whose id does not equal selfId.
     * Null ids are compared safely: a null id matches only a null selfId. For ids [a, b, c] and
     * selfId a, the result is b. It returns null when the array is empty or every user has selfId.
     */
    public User getNextOtherUser(Serializable selfId) {
        for (User user : mUsers) {
            if (!(user.getId() == null ? selfId == null : user.getId().equals(selfId))) {
                return user;
            }
        }
        return null;
    }
}
