package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.Account;

/**
 * Posted when the current user's own account changes on the server.
 */
public class AccountInfoChangedEvent {

    private final Account account;

    public AccountInfoChangedEvent(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
