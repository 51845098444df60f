package com.renvevex.libballyhooj.gss.models.state;

/**
 * Photo mode of a session. The ordinal is the wire value of role/params/photo_resource/use_mode,
 * so the order must not change: GHOP (give help on photo) was the only photo mode before schema 4
 * (a positive use_photo meant GHOP) and comes first; FREEZE, which schema 4 moved from the
 * "frozen" flag into the photo mode, comes after it.
 */
public enum PhotoModes {
    PHOTO_MODE_OFF,
    PHOTO_MODE_GHOP,
    PHOTO_MODE_FREEZE
}
