/*
 * Immutable event that carries a video manager, a role type and a same-role-mode flag. All three
 * are set once in the constructor and only read back through getters, so the event has no
 * behaviour of its own.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallDidChangeRolesEvent {
    private final HLGssVideoManager hlGssVideoManager;
    private final RoleType role;
    private final boolean isSameRoleMode;

    public CallDidChangeRolesEvent(HLGssVideoManager hlGssVideoManager, RoleType role, boolean isSameRoleMode) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.role = role;
        this.isSameRoleMode = isSameRoleMode;
    }

    public HLGssVideoManager getHlGssVideoManager() {
        return hlGssVideoManager;
    }

    public RoleType getRole() {
        return role;
    }

    public boolean isSameRoleMode() {
        return isSameRoleMode;
    }
}
