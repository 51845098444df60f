package com.renvevex.lime.services;

/**
 * How the screen showing when a call event arrives wants it handled.
 */
public enum CallHandlingServiceType {
    DEFAULT,
    CONNECTING_TO_HELP_SPACE
}
