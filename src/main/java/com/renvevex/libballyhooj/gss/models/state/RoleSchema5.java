/*
 * Adds a three-way mapping from participant to role type. Its toString prints the ParamsSchema5
 * dump when Params is set and falls back to Object's form when it is not.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;

import java.util.Map;

/**
 * Role backed by ParamsSchema5 in cooperation mode.
 */

public class RoleSchema5 extends RoleSchema4 implements Role {

    RoleSchema5(String roleMode) {
        super(roleMode);
    }

    RoleSchema5(String roleMode, Map<String, Object> source) {
        super(roleMode);

        switch (mRoleMode) {
            case COOPERATION:
                mParams = new ParamsSchema5(source);
                break;
            default:
                break;
        }
    }

    /**
     * Compares the id with the helper first and the receiver second, so an id matching both is
     * HELPER. With helper "h" and receiver "r", the id "x" gives OBSERVER, where RoleBase would
     * give RECEIVER. Outside face-to-face mode, mParams must be set.
     */
    public RoleType getRoleTypeFromParticipantId(String participantId) {
        if (mRoleMode == RoleMode.FACE_TO_FACE) {
            return RoleType.FACE_TO_FACE;
        }
        if (TextUtils.equals(participantId, mParams.getHelperId())) {
            return RoleType.HELPER;
        } else if (TextUtils.equals(participantId, mParams.getReceiverId())) {
            return RoleType.RECEIVER;
        } else {
            return RoleType.OBSERVER;
        }
    }

    @Override
    public String toString() {
        if (mParams != null) {
            return mParams.toString();
        }
        return super.toString();
    }
}
