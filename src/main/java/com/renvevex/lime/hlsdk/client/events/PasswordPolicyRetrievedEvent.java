/*
 * Wraps a retrieved PasswordPolicy in one final field, which getPolicy returns as it was given.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.PasswordPolicy;

public class PasswordPolicyRetrievedEvent {

    private final PasswordPolicy policy;

    public PasswordPolicyRetrievedEvent(PasswordPolicy policy) {
        this.policy = policy;
    }

    public PasswordPolicy getPolicy() {
        return policy;
    }
}
