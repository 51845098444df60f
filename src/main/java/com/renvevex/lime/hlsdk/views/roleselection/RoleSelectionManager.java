/*
 * Turns role menu picks into role changes on the video manager. A local pick either changes the
 * local role at once, or, on a face to face call with two or more remote participants, opens a
 * dialog asking which remote participant takes the counterpart role. roleTypeMap collects
 * participant ids by role across onLocalParticipantRoleSelected and the later
 * onSelectRemoteParticipant. Once both a helper and a receiver are known, the pair is sent with
 * setCoopRoles. The local pick must come before the remote one, because onSelectRemoteParticipant
 * switches on the stored local role.
 */
package com.renvevex.lime.hlsdk.views.roleselection;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.actionbar.PopoutMenuListener;

import java.util.HashMap;
import java.util.Map;

public class RoleSelectionManager implements RoleSelector, PopoutMenuListener {

    private InCallActivity activity;
    private HLGssVideoManager videoManager;
    /**
     * Role from the latest onLocalParticipantRoleSelected call; null until that first call. A null
     * here makes the switch in onSelectRemoteParticipant throw NullPointerException.
     */
    private RoleType localRoleSelection;
    /**
     * Holds one participant id per role, so a later put for the same role replaces the earlier id.
     */
    private Map<RoleType, String> roleTypeMap = new HashMap<>();

    public RoleSelectionManager(InCallActivity activity, HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
        this.activity = activity;
    }

    @Override
    public void onModeMenuOpened() {
    }

    @Override
    public void onModeMenuClosed() {
    }


    @Override
    public void onLocalParticipantRoleSelected(String localParticipantId, RoleType roleSelection) {
        // Clearing first drops picks from any earlier round, so they can't pair with this one.
        resetSelections();
        this.localRoleSelection = roleSelection;
        roleTypeMap.put(roleSelection, localParticipantId);

        // With at most one remote participant, when the local role is not face to face, or when
        // face to face is chosen, the role changes at once. Otherwise the user must pick a remote
        // participant for the counterpart role.
        if (is2PC() || isCoopMode() || roleSelection == RoleType.FACE_TO_FACE) {
            changeRoles(roleSelection);
        } else {
            // Stays empty when the local role has no case below. FACE_TO_FACE never reaches this
            // branch because it takes the direct path. Each case fills the format string with the
            // local role's label, then the label of the role the remote pick will take.
            String explanationString = "";
            switch (this.localRoleSelection) {
                case HELPER:
                    explanationString =
                            activity.getString(
                                    R.string.select_third_participant_role_explanation,
                                    activity.getString(R.string.GIVE_HELP),
                                    activity.getString(R.string.RECEIVE_HELP));
                    break;
                case RECEIVER:
                    explanationString =
                            activity.getString(
                                    R.string.select_third_participant_role_explanation,
                                    activity.getString(R.string.RECEIVE_HELP),
                                    activity.getString(R.string.GIVE_HELP));
                    break;
                case OBSERVER:
                    explanationString =
                            activity.getString(
                                    R.string.select_third_participant_role_explanation,
                                    activity.getString(R.string.OBSERVE),
                                    activity.getString(R.string.GIVE_HELP));
                    break;
            }

            HLInCallDialogFragment.newAlertPickParticipantForRole(explanationString)
                    .show(activity.getSupportFragmentManager(), "pick_participant_for_role");
        }
    }

    @Override
    public void onSelectRemoteParticipant(String remoteParticipantId) {
        // The remote pick takes the role opposite the local one: a local helper pairs with a
        // receiver, and a local receiver or observer pairs with a helper. Example for OBSERVER
        // with remotes A, B and C and B picked: B becomes helper and A, the first other
        // participant, becomes receiver. The local id stays under OBSERVER and is never sent.
        switch (localRoleSelection) {
            case HELPER:
                roleTypeMap.put(RoleType.RECEIVER, remoteParticipantId);
                break;
            case RECEIVER:
                roleTypeMap.put(RoleType.HELPER, remoteParticipantId);
                break;
            case OBSERVER:
                roleTypeMap.put(RoleType.HELPER, remoteParticipantId);
                // The first other remote participant becomes the receiver.
                for (StateParticipant participant : videoManager.getRemoteParticipants()) {
                    if (!participant.getParticipantId().equals(remoteParticipantId)) {
                        roleTypeMap.put(RoleType.RECEIVER, participant.getParticipantId());
                        break;
                    }
                }
                break;
            case FACE_TO_FACE:
                throw new IllegalStateException(
                        "Can't select F2F while selecting roles for 3PC");
        }

        setCoopRoles();
    }

    @Override
    public void resetSelections() {
        roleTypeMap.clear();
    }

    private boolean isCoopMode() {
        return videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE;
    }

    /**
     * True with zero or one remote participant.
     */
    private boolean is2PC() {
        return videoManager.getRemoteParticipants().size() < 2;
    }

    /**
     * OBSERVER has no case here, so only helper, receiver and face to face selections are logged
     * and applied. Each case logs the touch together with the current local role before asking for
     * the change.
     */
    private void changeRoles(RoleType selection) {
        switch (selection) {
            case HELPER:
                HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched give help & current state: " + videoManager.getLocalRoleType());
                videoManager.changeToRole(RoleType.HELPER);
                break;
            case RECEIVER:
                HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched receive help & current state: " + videoManager.getLocalRoleType());
                videoManager.changeToRole(RoleType.RECEIVER);
                break;
            case FACE_TO_FACE:
                HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched face to face & current state: " + videoManager.getLocalRoleType());
                videoManager.changeToRole(RoleType.FACE_TO_FACE);
                break;
        }
    }

    private void setCoopRoles() {
        String helperId = roleTypeMap.get(RoleType.HELPER);
        String receiverId = roleTypeMap.get(RoleType.RECEIVER);

        // TextUtils.isEmpty treats null and "" alike, so a role still missing from the map blocks
        // the call.
        if (!TextUtils.isEmpty(helperId) && !TextUtils.isEmpty(receiverId)) {
            videoManager.setCoopRoles(helperId, receiverId);
        }
        
    }
}
