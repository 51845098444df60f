package com.renvevex.libballyhooj.client.models;

/**
 * Outcome of sending a one-time-use link by SMS and email. Each status is 0 for sent, 1 for not
 * requested, otherwise an error code of BallyhooExceptionDB. The phone number and email are the
 * addresses the invitation went to.
 */
public class OneTimeUseLinkInviteResult {

    private final boolean sent;
    private final int smsInviteStatus;
    private final int emailInviteStatus;
    private final String phoneNumber;
    private final String email;

    public OneTimeUseLinkInviteResult(boolean sent, Integer smsInviteStatus, Integer emailInviteStatus,
                                      String phoneNumber, String email) {
        this.sent = sent;
        this.smsInviteStatus = smsInviteStatus;
        this.emailInviteStatus = emailInviteStatus;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public int getSmsInviteStatus() {
        return smsInviteStatus;
    }

    public int getEmailInviteStatus() {
        return emailInviteStatus;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }
}
