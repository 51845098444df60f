/*
 * Adds per-participant camera type and AR-capable flags to the schema-6 state. The build methods
 * emit UPDATE commands at participants/<pid>/camera_type and participants/<pid>/ar_capable.
 * handleParticipantStateChange intercepts those two UPDATEs, writes the value to the
 * StateParticipant in mStateParticipants and notifies the listener. Every other participant path
 * goes to the parent, and toString dumps the role and the participants for debug logging.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class GssSessionStateSchema7 extends GssSessionStateSchema6 implements GssSessionState {

    /**
     * Fixes the version at 7 and logs the full state through toString once construction finishes.
     */
    GssSessionStateSchema7(DocSharing docSharing, Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(7, docSharing, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
        this.mDocSharing = docSharing;
        Timber.d(this.toString());
    }

    GssSessionStateSchema7(int version, DocSharing docSharing, Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(version, docSharing, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
        this.mDocSharing = docSharing;
    }

    /**
     * build command to update a participant's active camera value
     *
     * @param pid        participant id
     * @param cameraType as per facing modes
     * @return update state command
     */
    @Override
    public GssStateCommand buildUpdateCameraTypeCommand(String pid, String cameraType) {
        // The camera type travels as a plain string and is parsed back with CameraType.fromString
        // on receipt.
        return new GssStateCommand("participants/" + pid + "/camera_type",
                StateOperation.UPDATE, Collections.singletonList(cameraType));
    }

    /**
     * build command to update ar capable
     *
     * @param pid       participant id
     * @param arCapable ar capable flag
     * @return command to apply
     */
    @Override
    public GssStateCommand buildUpdateArCapableCommand(String pid, boolean arCapable) {
        return new GssStateCommand("participants/" + pid + "/ar_capable",
                StateOperation.UPDATE, Collections.singletonList(arCapable));
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener,
                                    String srcPid, String srcNid,
                                    String myPid, GssStateCommand command,
                                    int version) {
        // Adds no handling of its own; all routing happens in the parent chain.
        return super.applyGssStateCommand(listener, srcPid, srcNid, myPid, command, version);
    }

    @Override
    int handleParticipantStateChange(GssSessionStateChangedListener listener, String[] pathComponents, GssStateCommand command) {
        int result = -1;
        // For participants/abc/camera_type, pid is "abc" and component 2 picks the field; only
        // UPDATE operations are intercepted.
        if (pathComponents.length > 2) {
            String pid = pathComponents[1];
            if (command.getStateOperation() == StateOperation.UPDATE) {
                if (TextUtils.equals(pathComponents[2], "camera_type")) {
                    updateStateParticipantCameraType(pid, (String) command.getParameters(), listener);
                    result = 0;
                } else if (TextUtils.equals(pathComponents[2], "ar_capable")) {
                    // The parameter is unboxed to boolean, so it must be a non-null Boolean.
                    updateStateParticipantArCapable(pid, (boolean) command.getParameters(), listener);
                    result = 0;
                }
            }
        }
        // Paths not claimed here, such as view_window, go to the parent.
        if (result < 0) {
            return super.handleParticipantStateChange(listener, pathComponents, command);
        } else {
            return result;
        }
    }

    /**
     * returns whether the telestration-on-field feature is enabled
     *
     * @return true if enabled
     */
    @Override
    public boolean isTelestrationOnFieldEnabled() {
        return StreamSupport.stream(features).anyMatch(f -> Objects.equals(f, Feature.TELESTRATION_ON_FIELD));
    }

    /**
     * update participant's active camera
     *
     * @param pid        path component
     * @param cameraType front/back
     */
    private void updateStateParticipantCameraType(String pid, String cameraType, GssSessionStateChangedListener listener) {
        try {
            // A missing participant makes requireNonNull throw, which is caught and logged, so no
            // listener call is made. Otherwise the listener receives the value read back after the
            // update, that is, whatever fromString produced.
            StateParticipant participant = mStateParticipants.get(pid);
            java.util.Objects.requireNonNull(participant).setCameraType(CameraType.fromString(cameraType));
            listener.onParticipantCameraTypeChanged(pid, participant.getCameraType());
        } catch (NullPointerException e) {
            Timber.e(e, "participant is null");
        }
    }

    /**
     * update whether a participant is ar capable
     *
     * @param pid       path component
     * @param arCapable ar capable flag
     * @param listener  callback on changed
     */
    private void updateStateParticipantArCapable(String pid, boolean arCapable, GssSessionStateChangedListener listener) {
        try {
            // Follows the same pattern as the camera update: an unknown pid is logged and skipped,
            // and the listener is called only after a successful write.
            StateParticipant participant = mStateParticipants.get(pid);
            java.util.Objects.requireNonNull(participant).setArCapable(arCapable);
            listener.onParticipantArCapableChanged(pid, participant.isArCapable());
        } catch (NullPointerException e) {
            Timber.e(e, "participant is null");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null role or participant map is skipped, so the result is empty when both are null.
        // Participants appear in the map's iteration order.
        if (mRole != null) {
            sb.append("\n\n>>>>>>> Gss State\n");
            sb.append(mRole.toString());
        }
        if (mStateParticipants != null) {
            for (StateParticipant p : mStateParticipants.values()) {
                sb.append(p.toString());
            }
        }
        return sb.toString();
    }
}
