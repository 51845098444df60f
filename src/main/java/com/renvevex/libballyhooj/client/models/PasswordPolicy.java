package com.renvevex.libballyhooj.client.models;

/**
 * The password rules of the user's enterprise (or the default ones), as text to show.
 */
public class PasswordPolicy {

    private final String passwordRequiredDescription;

    public PasswordPolicy(String passwordRequiredDescription) {
        this.passwordRequiredDescription = passwordRequiredDescription;
    }

    public String getPasswordRequiredDescription() {
        return passwordRequiredDescription;
    }
}
