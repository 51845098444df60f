package com.renvevex.libballyhooj.client.models;

/**
 * What to do with a pending contact request. GaldrClient.contactRequestUpdate maps each constant to
 * its wire string ("accept", "reject", "cancel").
 */
public enum ContactRequestAction {
    ACCEPT,
    REJECT,
    CANCEL
}
