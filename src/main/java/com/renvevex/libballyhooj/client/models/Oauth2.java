/*
 * OAuth2 provider details: a provider name plus logout and account URLs, parsed into Android Uri
 * objects once, at construction.
 */
package com.renvevex.libballyhooj.client.models;

import android.net.Uri;

public class Oauth2 {

    private Uri logoutUrl;
    private String provider;
    private Uri accountUrl;

    public Oauth2(String logoutUrl, String provider, String accountUrl) {
        // Uri.parse does not validate, so a malformed string still produces a Uri object.
        this.logoutUrl = Uri.parse(logoutUrl);
        this.provider = provider;
        this.accountUrl = Uri.parse(accountUrl);
    }

    public Uri getLogoutUrl() {
        return logoutUrl;
    }

    public String getProvider() {
        return provider;
    }

    public Uri getAccountUrl() {
        return accountUrl;
    }
}
