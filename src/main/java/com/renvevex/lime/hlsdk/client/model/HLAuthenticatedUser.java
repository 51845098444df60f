/*
 * Holds the refresh token, user id and enterprise flag of a signed-in user, or marks the user as
 * anonymous when built with no arguments.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLAuthenticatedUser {

    private String mRefreshToken;
    private boolean mInEnterprise;
    private boolean mIsAnonymous;
    private String mUserId;

    /**
     * Anonymous user: the token and user id stay null and inEnterprise is false by default.
     */
    public HLAuthenticatedUser(){
        mIsAnonymous = true;
    }

    /**
     * Non-anonymous user known only by a token; the user id stays null and the enterprise flag is
     * false.
     */
    public HLAuthenticatedUser(String refreshToken) {
        this.mRefreshToken = refreshToken;
        this.mInEnterprise = false;
        this.mIsAnonymous = false;
    }

    public HLAuthenticatedUser(String userId, String refreshToken, boolean inEnterprise) {
        this.mUserId = userId;
        this.mRefreshToken = refreshToken;
        this.mInEnterprise = inEnterprise;
        this.mIsAnonymous = false;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public boolean inEnterprise() {
        return mInEnterprise;
    }

    public boolean isAnonymous() {
        return mIsAnonymous;
    }

    public String getUserId() {
        return mUserId;
    }
}
