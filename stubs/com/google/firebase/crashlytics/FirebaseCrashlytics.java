package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, the crash-report service: the served library starts only in
 * a build configured for the maker's Firebase project, which this one is not. It keeps the user id
 * that crash reports would carry.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
