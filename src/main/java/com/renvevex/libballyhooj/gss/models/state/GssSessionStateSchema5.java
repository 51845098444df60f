package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

/**
 * see GssSessionState for details
 */
public class GssSessionStateSchema5 extends GssSessionStateSchema4 implements GssSessionState {

    GssSessionStateSchema5(Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(5, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
    }

    GssSessionStateSchema5(int version, Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(version, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
    }

    @Override
    public GssStateCommand buildUpdateRoleCommand(RoleType leftRole, String rightId) {
        // builds the role command for helper, receiver, or face-to-face mode.
        List<Serializable> parameters;
        // Face-to-face sends the role type with an empty participant array.
        if (leftRole == RoleType.FACE_TO_FACE) { // switch FTF
            parameters = Arrays.asList(leftRole.getRoleType(), new Object[]{});
        } else {
            // For cooperation, rightId takes the requested slot. The other slot is filled by
            // remoteId, which may be replaced below.
            String remoteId, helperId, receiverId;
            // update participants's roles
            remoteId = getRemoteParticipantId(rightId);
            helperId = getHelperId();
            receiverId = getReceiverId();
            if (leftRole == RoleType.HELPER) {
                // if there is no ftf, the other side must be the receiver
                if (getLocalRoleType(rightId) != RoleType.FACE_TO_FACE) {
                    // If rightId is already the receiver, an existing helper fills the other slot.
                    // Otherwise remoteId from getRemoteParticipantId is kept.
                    if (TextUtils.equals(rightId, receiverId)) {
                        // is there an existing other side we can use
                        if (!TextUtils.isEmpty(helperId)) {
                            remoteId = helperId;
                        }
                    } else {
                        // If rightId is not the receiver, the current receiver fills the other
                        // slot.
                        remoteId = receiverId;
                    }
                }
                // The array order is always [helper, receiver]; rightId is the helper here.
                parameters = Arrays.asList("cooperation", new Object[]{rightId, remoteId});
            } else {
                // if there is no ftf, the other side must be the helper
                if (getLocalRoleType(rightId) != RoleType.FACE_TO_FACE) {
                    // This mirrors the helper branch, with the roles swapped.
                    if (TextUtils.equals(rightId, helperId)) {
                        // is there an existing other side we can use
                        if (!TextUtils.isEmpty(receiverId)) {
                            remoteId = receiverId;
                        }
                    } else {
                        remoteId = helperId;
                    }
                }
                // rightId takes the receiver slot, which is second in the array.
                parameters = Arrays.asList("cooperation", new Object[]{remoteId, rightId});
            }
        }
        return new GssStateCommand("role", StateOperation.UPDATE, parameters);
    }

    /**
     * update coop role
     *
     * @param helperSid   helper participant
     * @param receiverSid receiver participant
     * @return gss state command
     */
    @Override
    public GssStateCommand buildUpdateCoopRolesCommand(String helperSid, String receiverSid) {
        // The array order is [helper, receiver], the same as in buildUpdateRoleCommand.
        return new GssStateCommand("role", StateOperation.UPDATE,
                Arrays.asList("cooperation", new Object[]{helperSid, receiverSid}));
    }

    @Override
    public boolean isThreePartyCallEnabled() {
        return StreamSupport.stream(features).anyMatch(f -> Objects.equals(f, Feature.THREE_PARTY_CALL));
    }
}
