package com.renvevex.lime.hlsdk.models;

import java.util.HashSet;
import java.util.Set;

/**
 * Enable or disable certain features in the app.
 *
 * - enable: store an ID in the set of allowed permissions
 * - check: is the ID among the enabled permissions
 * - reset: remove all enabled permissions
 */
public class HLPermissions
{
    public final static String NOT_AVAILABLE_STATUS = "not_available_status";
    public final static String MANAGE_CONTACTS = "manage_contacts";
    public final static String ENTERPRISE_DIRECTORY = "directory";
    public final static String HAS_PERSONAL_ROOM = "has_personal_room";
    public final static String SCREEN_CAPTURE = "screen_capture";
    public final static String ONE_TIME_USE_LINKS = "one_time_use_links";
    public final static String ADD_TAG_AND_NOTE = "add_tag_and_note";
    public static final String DISCLAIMER = "disclaimer";
    public final static String CALL_ROLLOVER = "call_rollover";

    /**
     * One set for the whole process, emptied only by reset(). Enabling an ID twice leaves a single
     * entry, and checking an ID that was never enabled returns false.
     */
    private static Set<String> permissions = new HashSet<>();

    /**
     * Never instantiated, because all state is static.
     */
    private HLPermissions() { }

    public static void enable(String permission) {
        permissions.add(permission);
    }

    public static boolean check(String permissionNeeded) {
        return permissions.contains(permissionNeeded);
    }

    public static void reset() {
        permissions.clear();
    }
}
