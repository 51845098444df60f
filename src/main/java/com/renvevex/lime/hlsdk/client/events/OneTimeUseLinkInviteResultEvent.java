/*
 * Wraps the result of a one-time-use link invite with an integer error code, where zero means
 * success.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;

public class OneTimeUseLinkInviteResultEvent {

    private final OneTimeUseLinkInviteResult result;
    private final int errorCode;

    public OneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResult result, int errorCode) {
        this.result = result;
        this.errorCode = errorCode;
    }

    /**
     * Defaults the error code to 0, so wasSuccessful returns true whatever the result object
     * holds.
     */
    public OneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResult result) {
        this(result, 0);
    }

    public OneTimeUseLinkInviteResult getResult() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean wasSuccessful(){
        return errorCode == 0;
    }
}
