package com.renvevex.libballyhooj.gss.models;

/**
 * A participant's role in a call. getRoleType() is the state's role name; "face_to_face" is the
 * role mode that RoleBase compares with.
 */
public enum RoleType {
    FACE_TO_FACE("face_to_face"),
    HELPER("helper"),
    RECEIVER("receiver"),
    OBSERVER("observer");

    private final String roleType;

    RoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getRoleType() {
        return roleType;
    }
}
