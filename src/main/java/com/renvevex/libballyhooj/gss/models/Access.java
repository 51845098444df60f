package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.HasToken;

import java.util.List;

/**
 * The answer to a GSS authenticate: the participant token for the next calls and the permissions
 * granted (e.g. "owner").
 */
public class Access implements HasToken {

    private final String token;
    private final List<String> permissions;

    public Access(String token, List<String> permissions) {
        this.token = token;
        this.permissions = permissions;
    }

    @Override
    public String getToken() {
        return token;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
