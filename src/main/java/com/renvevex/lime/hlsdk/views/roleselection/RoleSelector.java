/*
 * Callbacks for role picking: the local role first, then a remote participant, plus clearing
 * picks.
 */
package com.renvevex.lime.hlsdk.views.roleselection;

import com.renvevex.libballyhooj.gss.models.RoleType;

public interface RoleSelector {
    void onLocalParticipantRoleSelected(String participantId, RoleType role);

    void onSelectRemoteParticipant(String participantId);

    void resetSelections();
}
