/*
 * Says what should follow a call and why the current call ended. Each constructor fixes the Intent
 * and fills only the field that intent uses: a help space URL for JOIN_HELP_SPACE, a contact for
 * JOIN_CONTACT, and neither for LEAVE. The unused fields stay null, so read getIntent before
 * getContact or getHelpSpaceUrl.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class CallIntent{
    private Intent mIntent;
    private String helpSpaceUrl;
    private BriefContact mContact;
    private CallEndReason mCallEndReason;

    public CallIntent(CallEndReason callEndReason){
        mIntent = Intent.LEAVE;
        mCallEndReason = callEndReason;
    }

    public CallIntent(String helpspaceUrl, CallEndReason callEndReason){
        mIntent = Intent.JOIN_HELP_SPACE;
        this.helpSpaceUrl = helpspaceUrl;
        mCallEndReason = callEndReason;
    }

    public CallIntent(BriefContact contact, CallEndReason callEndReason){
        mIntent = Intent.JOIN_CONTACT;
        mContact = contact;
        mCallEndReason = callEndReason;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public BriefContact getContact() {
        return mContact;
    }

    public String getHelpSpaceUrl(){
        return helpSpaceUrl;
    }

    public CallEndReason getCallEndReason() {
        return mCallEndReason;
    }

    public enum Intent{
        JOIN_CONTACT,
        JOIN_HELP_SPACE,
        LEAVE
    }
}
