/*
 * Holds the profile of a signed-in account: identity from the named-identifiable base plus
 * username, email, status, avatar, availability, expert flags, auth method, OAuth2 details,
 * license and contact details. An Account is built in one of two ways. The public constructor
 * takes every field at once and turns the auth-type and license strings into enums. Builder
 * creates a bare Account through the private constructor, stages values in its own fields, and
 * copies them all onto that instance in build().
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.HasEmail;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;
import java.util.Date;

public class Account extends AbstractNamedIdentifiable<Serializable> implements HasUsername, HasEmail {

    private String status;
    /**
     * Both the public constructor and Builder.build() overwrite this default with the value they
     * were given.
     */
    private Avatar avatar = new Avatar();
    private boolean available;
    private boolean isExpert;
    private boolean isExpertOnCall;
    private AuthType authType;
    private Oauth2 oauth2;
    private String username;
    private String email;
    private Date unavailableExpiresAt;
    private boolean disclaimerAccepted;
    private String title;
    private String location;
    private String phoneNumber;
    private LicenseType licenseType;

    /**
     * Sets only id and name, leaving the other fields at their defaults. Builder is the only
     * caller, and it fills the remaining fields in build().
     */
    private Account(Serializable id,
                    String name) {
        super(id, name);
    }

    public Account(Serializable id,
                   String name,
                   String username,
                   String email,
                   String status,
                   Avatar avatar,
                   boolean available,
                   Date unavailableExpiresAt,
                   boolean isExpert,
                   boolean isExpertOnCall,
                   String authType,
                   Oauth2 oauth2,
                   boolean disclaimerAccepted,
                   String title,
                   String location,
                   String phone,
                   String licenseType) {
        super(id, name);
        this.username = username;
        this.email = email;
        this.status = status;
        this.avatar = avatar;
        this.available = available;
        this.unavailableExpiresAt = unavailableExpiresAt;
        this.isExpert = isExpert;
        this.isExpertOnCall = isExpertOnCall;
        // "oauth2" maps to OAUTH_2, and "password" or any other string falls through to PASSWORD,
        // so "OAuth2" becomes PASSWORD because matching is case-sensitive. A null string makes
        // this switch throw NullPointerException, since a Java string switch hashes its value
        // first.
        switch (authType) {
            case "oauth2":
                this.authType = AuthType.OAUTH_2;
                break;
            case "password":
            default:
                this.authType = AuthType.PASSWORD;
                break;
        }
        this.oauth2 = oauth2;
        this.disclaimerAccepted = disclaimerAccepted;
        this.title = title;
        this.location = location;
        this.phoneNumber = phone;
        // LicenseType.fromString matches case-insensitively and falls back to EXPERT. For example,
        // "Team" gives TEAM, while null or "trial" gives EXPERT.
        this.licenseType = LicenseType.fromString(licenseType);
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    public String getStatus() {
        return this.status;
    }

    public Avatar getAvatar() {
        return this.avatar;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public Date getUnavailableExpiresAt() {
        return this.unavailableExpiresAt;
    }

    public boolean isExpert() {
        return this.isExpert;
    }

    public boolean isExpertOnCall() {
        return isExpertOnCall;
    }

    public AuthType getAuthType() {
        return this.authType;
    }

    public Oauth2 getOauth2() {
        return this.oauth2;
    }

    public boolean isDisclaimerAccepted() {
        return disclaimerAccepted;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public enum AuthType {
        OAUTH_2,
        PASSWORD
    }

    /**
     * Setters only record values here and return this for chaining, so they can be called in any
     * order. Nothing reaches the Account until build() runs. Every build() call writes onto the
     * single instance made in the constructor. Calling build() twice therefore returns the same
     * object, and setters called after a first build() change that earlier result on the next
     * build().
     */
    public static class Builder {
        private Account account;
        private String username;
        private String email;
        private String status;
        private Avatar avatar;
        private boolean available;
        private Date unavailableExpiresAt;
        private boolean isExpert;
        private boolean isExpertOnCall;
        private AuthType authType;
        private Oauth2 oauth2;
        private boolean disclaimerAccepted;
        private String title;
        private String location;
        private String phoneNumber;
        private LicenseType licenseType;

        public Builder(Serializable id,
                       String name) {
            // Id and name are fixed here and cannot be changed through the builder afterwards.
            account = new Account(id, name);
            // Gives build() a non-null empty avatar unless setAvatar is called, possibly with
            // null.
            avatar = new Avatar();
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setAvatar(Avatar avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder setAvailable(boolean available) {
            this.available = available;
            return this;
        }

        public Builder setUnavailableExpiresAt(Date unavailableExpiresAt) {
            this.unavailableExpiresAt = unavailableExpiresAt;
            return this;
        }

        public Builder setExpert(boolean isExpert) {
            this.isExpert = isExpert;
            return this;
        }

        public Builder setExpertOnCall(boolean isExpertOnCall) {
            this.isExpertOnCall = isExpertOnCall;
            return this;
        }

        /**
         * Uses the same mapping as the public constructor but tolerates null: anything other than
         * exactly "oauth2", null included, becomes PASSWORD. If this setter is never called, the
         * built account's auth type stays null.
         */
        public Builder setAuthType(String authType) {
            if ("oauth2".equals(authType)) {
                this.authType = AuthType.OAUTH_2;
            } else {
                this.authType = AuthType.PASSWORD;
            }
            return this;
        }

        public Builder setOauth2(Oauth2 oauth2) {
            this.oauth2 = oauth2;
            return this;
        }

        public Builder setDisclaimerAccepted(boolean disclaimerAccepted) {
            this.disclaimerAccepted = disclaimerAccepted;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /**
         * The string is converted at once with the EXPERT fallback. If this setter is never
         * called, the built account's license type stays null rather than EXPERT.
         */
        public Builder setLicenseType(String type) {
            this.licenseType = LicenseType.fromString(type);
            return this;
        }

        /**
         * Copies every staged field, nulls and false included, so any earlier value on the
         * instance is replaced.
         */
        public Account build() {
            account.username = username;
            account.email = email;
            account.status = status;
            account.avatar = avatar;
            account.available = available;
            account.unavailableExpiresAt = unavailableExpiresAt;
            account.isExpert = isExpert;
            account.isExpertOnCall = isExpertOnCall;
            account.authType = authType;
            account.oauth2 = oauth2;
            account.disclaimerAccepted = disclaimerAccepted;
            account.title = title;
            account.location = location;
            account.phoneNumber = phoneNumber;
            account.licenseType = licenseType;
            return account;
        }
    }
}
