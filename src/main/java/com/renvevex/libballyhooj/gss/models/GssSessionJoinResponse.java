/*
 * Immutable result of joining a session: an id, a call id, the guest list and a set of extra
 * permission names that can be queried by name.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GssSessionJoinResponse {
    public static final String CAN_INVITE_CONTACT = "can_invite_contact";
    public static final String CAN_INVITE_LINK = "can_invite_link";

    private final String mId;
    private final String mCallId;
    private final List<ReceptionUser> mGuests;

    private final Set<String> extraPermissions;

    public GssSessionJoinResponse(String id, String callId, List<ReceptionUser> guests, String[] permission) {
        mId = id;
        mCallId = callId;
        mGuests = guests;
        // Copies the permission names into a set, so duplicates collapse and lookups ignore order;
        // the array must not be null.
        this.extraPermissions = new HashSet<String>(Arrays.asList(permission));
    }

    public String getId() {
        return mId;
    }

    public String getCallId() {
        return mCallId;
    }

    public List<ReceptionUser> getGuests() {
        return mGuests;
    }

    public boolean hasExtraPermission(String permName) {
        return extraPermissions.contains(permName);
    }
}
