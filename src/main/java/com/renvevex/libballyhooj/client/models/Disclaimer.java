package com.renvevex.libballyhooj.client.models;

import android.text.TextUtils;

/**
 * The enterprise (or meeting room) disclaimer a user may have to accept. The screens read the
 * public fields directly. A user without a disclaimer gets one with no text, see isEmpty().
 */
public class Disclaimer {

    public final boolean NEEDS_ACCEPTANCE;
    public final boolean DELETE_USER_UPON_DECLINE;
    public final String ENTERPRISE_NAME;
    public final String DISCLAIMER_TEXT;

    public Disclaimer(boolean needsAcceptance, boolean deleteUserUponDecline, String enterpriseName, String disclaimerText) {
        NEEDS_ACCEPTANCE = needsAcceptance;
        DELETE_USER_UPON_DECLINE = deleteUserUponDecline;
        ENTERPRISE_NAME = enterpriseName;
        DISCLAIMER_TEXT = disclaimerText;
    }

    /**
     * True when there is no disclaimer text, i.e. the user has no disclaimer.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(DISCLAIMER_TEXT);
    }
}
