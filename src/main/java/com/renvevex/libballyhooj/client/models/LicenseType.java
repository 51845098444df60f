/*
 * The two license kinds, each tied to the lowercase string that identifies it.
 */
package com.renvevex.libballyhooj.client.models;

public enum LicenseType {
    TEAM("team"),
    EXPERT("expert");

    private final String licenseString;

    LicenseType(String licenseString) {
        this.licenseString = licenseString;
    }

    public String getLicenseString() {
        return licenseString;
    }

    /**
     * Compares the input to each constant's string, ignoring case, in declaration order. No match,
     * including null, returns EXPERT, so "TEAM" gives TEAM and "" gives EXPERT.
     */
    public static LicenseType fromString(String licenseString) {
        for (LicenseType licenseType : LicenseType.values()) {
            if (licenseType.getLicenseString().equalsIgnoreCase(licenseString)) {
                return licenseType;
            }
        }
        return LicenseType.EXPERT;
    }
}
