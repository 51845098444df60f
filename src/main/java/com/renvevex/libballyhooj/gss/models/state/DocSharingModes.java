package com.renvevex.libballyhooj.gss.models.state;

/**
 * Document sharing mode. On the wire it is 0, 1 or 2, mapped by explicit switches, not by ordinal.
 */
public enum DocSharingModes {
    DOC_SHARING_OFF,
    NAVIGATION_MODE,
    MARKUP_MODE
}
