/*
 * Extends the schema 2 state with per-participant stream id, camera and mirror commands and a list
 * of disabled features. Incoming commands pass through schema 2 and schema 1 first, and the
 * disabled_features path is tried only after both return -1. Participant paths reach this class's
 * handleParticipantStateChange through the schema 1 dispatcher, which handles mirror and stream
 * fields here and hands every other case back to the schema 1 version. Camera state is read from
 * each participant's record instead of being derived from the role, and the pen-only builder no
 * longer produces a command.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

class GssSessionStateSchema3 extends GssSessionStateSchema2 implements GssSessionState {

    /**
     * Fixes the version at 3; the other constructor passes a subclass's version up.
     */
    GssSessionStateSchema3(Map<String, StateParticipant> stateParticipants, Role role, Telestration telestration, List<String> features, List<String> disabledFeatures) {
        super(3, stateParticipants, role, telestration, features, disabledFeatures);
    }

    GssSessionStateSchema3(int schemaVersion, Map<String, StateParticipant> stateParticipants, Role role, Telestration telestration, List<String> features, List<String> disabledFeatures) {
        super(schemaVersion, stateParticipants, role, telestration, features, disabledFeatures);
    }

    @Override
    public GssStateCommand buildUpdateOpenTokStreamIdCommand(String participantId, String streamId) {
        // Each participant builder targets participants/<id>/<field> with a one-element parameter
        // list, e.g. participants/p1/stream_id.
        return new GssStateCommand(
                "participants/" + participantId + "/stream_id",
                StateOperation.UPDATE, Collections.singletonList(streamId));
    }

    @Override
    public GssStateCommand buildUpdateCameraStatusCommand(String participantId, boolean isCameraOn) {
        return new GssStateCommand(
                "participants/" + participantId + "/camera_on",
                StateOperation.UPDATE, Collections.singletonList(isCameraOn));
    }

    @Override
    public GssStateCommand buildUpdateMirrorXCommand(String participantId, boolean isMirrorX) {
        return new GssStateCommand(
                "participants/" + participantId + "/mirror_x",
                StateOperation.UPDATE, Collections.singletonList(isMirrorX));
    }

    @Override
    public GssStateCommand buildUpdateMirrorYCommand(String participantId, boolean isMirrorY) {
        return new GssStateCommand(
                "participants/" + participantId + "/mirror_y",
                StateOperation.UPDATE, Collections.singletonList(isMirrorY));
    }


    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener, String participantId, String sessionId, String clientId, GssStateCommand command, int currentFocusedParticipant) {

        // Schemas 2 and 1 run first; only a path they left unhandled is checked against
        // disabled_features.
        int result = super.applyGssStateCommand(listener, participantId, sessionId, clientId, command, currentFocusedParticipant);
        if (result < 0) {
            if (TextUtils.equals(command.getPath(), "disabled_features")) {
                // The list is replaced as a whole and the listener gets no old copy to compare,
                // unlike the features path in schema 2; operations other than UPDATE are consumed
                // with 0.
                if (command.getStateOperation() == StateOperation.UPDATE) {
                    updateDisabledFeatures((Object[]) command.getParameters());
                    listener.onDisabledFeaturesChanged();
                }
                return 0;
            }
        }
        return result;
    }

    @Override
    int handleParticipantStateChange(GssSessionStateChangedListener listener, String[] pathItems, GssStateCommand command) {

        // Stays -1 for paths of two or fewer segments, operations other than UPDATE and field
        // names other than the three below.
        int resultCode = -1;

        if (pathItems.length > 2) {
            String targetParticipantId = pathItems[1];
            if (command.getStateOperation() == StateOperation.UPDATE) {
                // pathItems[2] is read only when the path has more than two segments.
                if (TextUtils.equals(pathItems[2], "mirror_x")) {
                    // Mirror and stream values are cast directly from the parameters, and the
                    // participant must already be in the map.
                    updateStateParticipantMirrorX(targetParticipantId, (Boolean) command.getParameters());
                    listener.onParticipantMirrorXChanged(targetParticipantId, (Boolean) command.getParameters());
                    resultCode = 0;
                } else if (TextUtils.equals(pathItems[2], "mirror_y")) {
                    updateStateParticipantMirrorY(targetParticipantId, (Boolean) command.getParameters());
                    listener.onParticipantMirrorYChanged(targetParticipantId, (Boolean) command.getParameters());
                    resultCode = 0;
                } else if (TextUtils.equals(pathItems[2], "stream_id")) {
                    updateStateParticipantStreamId(targetParticipantId, (String) command.getParameters());
                    listener.onParticipantStreamIdChanged(targetParticipantId, (String) command.getParameters());
                    resultCode = 0;
                }
            }
        }

        if (resultCode < 0) {
            // Command was not handled in current schema
            return super.handleParticipantStateChange(listener, pathItems, command);
        }

        return resultCode;
    }

    @Override
    public boolean isRecordingEnabled() {
        // True when RECORDING is in the current feature list.
        return StreamSupport.stream(features).anyMatch(feature -> Objects.equals(feature, Feature.RECORDING));
    }

    @Override
    public List<Feature> getDisabledFeatures() {
        // A read-only view of the live list, so later updateDisabledFeatures calls show through
        // it; schema 1 returned null here.
        return Collections.unmodifiableList(disabledFeatures);
    }

    @Override
    public String getUsePhotoResourceId() {
        return mRole.getUsePhotoResourceId();
    }

    private void updateDisabledFeatures(Object[] objects) {
        // Old entries are dropped first, then each name is mapped with Feature.fromGssName.
        disabledFeatures.clear();
        for (Object feature : objects) {
            disabledFeatures.add(Feature.fromGssName((String)feature));
        }
    }

    @Override
    public boolean isParticipantCameraOn(String participantId) {
        // Reads the stored flag, so the participant id must be a key of the map; pen-only no
        // longer affects the answer.
        return mStateParticipants.get(participantId).isCameraOn();
    }


    private void updateStateParticipantStreamId(String participantId, String streamId) {
        mStateParticipants.get(participantId).setOpenTokStreamId(streamId);
    }
    private void updateStateParticipantMirrorX(String participantId, boolean mirrorX) {
        mStateParticipants.get(participantId).setMirrorX(mirrorX);
    }
    private void updateStateParticipantMirrorY(String participantId, boolean mirrorY) {
        mStateParticipants .get(participantId).setMirrorY(mirrorY);
    }

    @Override
    public GssStateCommand buildUpdatePenOnlyCommand(boolean penOnly) {
        // Returns null, so schema 3 builds no pen-only command, though incoming
        // role/params/pen_only paths are still applied by schema 1.
        return null;
    }

}
