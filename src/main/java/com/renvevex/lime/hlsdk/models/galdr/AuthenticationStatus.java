package com.renvevex.lime.hlsdk.models.galdr;

/**
 * Steps of logging in, in the order they are passed.
 */
public enum AuthenticationStatus {
    NOT_AUTHENTICATED,
    AUTHENTICATING,
    AUTHENTICATED,
    PASSED_DISCLAIMER_CHECK
}
