/*
 * Holds the session state for schema version 1 and translates between it and GSS state commands,
 * each made of a slash-separated path, an operation and parameters. The buildUpdate methods
 * produce outgoing commands; in this schema only the role, freeze and pen-only builders return
 * one, and the rest return null. applyGssStateCommand dispatches an incoming command on its path,
 * changes the role and participant map inherited from the base class, then notifies the listener.
 * It returns 0 when it handled the path and -1 otherwise, and the schema 2 and 3 subclasses use
 * that -1 as their signal to try their own paths after calling it.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Objects;

class GssSessionStateSchema1 extends GssSessionStateBase implements GssSessionState {

    /**
     * Fixes the schema version at 1; the second constructor lets subclasses pass their own version
     * through.
     */
    GssSessionStateSchema1(Map<String, StateParticipant> stateParticipants, Role role, Telestration telestration, List<String> features, List<String> disabledFeatures) {
        super(1, stateParticipants, role, telestration, features, disabledFeatures);
    }

    GssSessionStateSchema1(int schemaVersion, Map<String, StateParticipant> stateParticipants, Role role, Telestration telestration, List<String> features, List<String> disabledFeatures) {
        super(schemaVersion, stateParticipants, role, telestration, features, disabledFeatures);
    }

    /**
     * @param role             the new role type
     * @param currentLeaderId  used to determine the participant ids of a cooperation role
     */
    @Override
    public GssStateCommand buildUpdateRoleCommand(RoleType role, String currentLeaderId) {
        GssStateCommand command;
        // Face-to-face carries no participant ids: its parameters are the role type's own string
        // followed by an empty array.
        if (role == RoleType.FACE_TO_FACE) {
            command = new GssStateCommand(
                    "role",
                    StateOperation.UPDATE,
                    Arrays.asList(role.getRoleType(), new Object[] {}));

        } else {
            // The participant other than the current leader, as found by getRemoteParticipantId.
            String notLeaderId = getRemoteParticipantId(currentLeaderId);

            // Select the correct leader/observer ids for the role being updated.
            String leaderId = currentLeaderId, observerId = notLeaderId;
            // Example: leader a and remote b give [a, b] for HELPER and [b, a] for any other role
            // that is not face-to-face.
            if (role != RoleType.HELPER) {
                // Swap them unless the new role is helper
                leaderId = notLeaderId;
                observerId = currentLeaderId;
            }
            // Every role that is not face-to-face is sent under the literal mode name cooperation,
            // so the chosen RoleType is conveyed only by the order of the two ids.
            command = new GssStateCommand(
                    "role",
                    StateOperation.UPDATE,
                    Arrays.asList(
                            "cooperation",
                            new Object[] {
                                    leaderId,
                                    observerId
                            }));
        }
        return command;
    }

    @Override
    public GssStateCommand buildUpdateArCapableCommand(String participantId, boolean arCapable) {
        // Returns null because this schema builds no command for this update; every other builder
        // here that returns null means the same, and later schemas override some of them.
        return null;
    }

    @Override
    public GssStateCommand buildUpdateViewWindowCommand(String participantId, float scale, float direction) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateFreezeCommand(boolean freeze) {
        // The new value is sent as a one-element parameter list under the role's params path.
        return new GssStateCommand(
                "role/params/frozen",
                StateOperation.UPDATE,
                Collections.singletonList(freeze));
    }

    @Override
    public GssStateCommand buildUpdatePenOnlyCommand(boolean penOnly) {
        return new GssStateCommand(
                "role/params/pen_only",
                StateOperation.UPDATE,
                Collections.singletonList(penOnly));
    }

    @Override
    public GssStateCommand buildUpdateUsePhotoCommand(Integer state) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdatePhotoUriCommand(String uriPath) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateCallProfileCommand(String participantId, Integer videoProfile) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateCameraStatusCommand(String participantId, boolean isCameraOn) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateCameraTypeCommand(String participantId, String cameraType) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateMirrorXCommand(String participantId, boolean isMirrorX) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateMirrorYCommand(String participantId, boolean isMirrorY) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateOpenTokStreamIdCommand(String participantId, String streamId) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdatePhotoTransformMatrixCommand(float[] transformMatrix) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdatePhotoArMetaDataCommand(PhotoArMetaData photoArMetaData) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdatePhotoModeCommand(PhotoModes photoMode) {
        return null;
    }

    @Override
    public GssStateCommand buildUpdateSessionArTrackingStatusCommand(SessionArTrackingStatus status) {
        return null;
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener, String participantId, String sessionId, String clientId, GssStateCommand command, int currentFocusedParticipant) {
        // Path segments drive dispatch, e.g. participants/p1/status splits into participants, p1
        // and status.
        String[] pathItems = command.getPath().split("/");

        // Any path whose first segment is telestration goes to the telestration handler and counts
        // as handled, whatever its later segments.
        if (pathItems[0].equals("telestration")) {
            handleTelestrationStateChange(listener, pathItems, clientId, command);
            return 0;
        }

        if (TextUtils.equals(command.getPath(), "role")) {
            // The old mode is read before setRole replaces the role so the two can be compared.
            RoleBase.RoleMode oldRoleMode = mRole.getRoleMode();
            // The whole role is rebuilt from the command's parameter map using this state's schema
            // version.
            setRole(GssSessionStateDeserializer.deserializeRole(mVersion, (Map) command.getParameters()));
            // The listener receives true when the mode is unchanged and false when it changed.
            listener.onRoleModeChanged(oldRoleMode == mRole.getRoleMode());
            return 0;
        }


        if (TextUtils.equals(command.getPath(), "role/params/frozen")) {
            boolean isFrozen = (Boolean)command.getParameters();
            // Only an actual change of the frozen flag updates the role and notifies the listener;
            // a repeat of the current value changes nothing but still returns 0.
            if (isFrozen() != isFrozen) {
                updateFrozen((Boolean) command.getParameters());
                listener.onFreezeChanged();
            }
            return 0;
        }

        if (TextUtils.equals(command.getPath(), "role/params/pen_only")) {
            boolean isPenOnly = (Boolean)command.getParameters();
            // Unlike frozen, this path always writes the value and always fires the camera
            // callback, even when nothing changed; the helper's camera is marked off exactly when
            // pen-only is on, and the helper id must be a key of the participant map.
            updatePenOnly(isPenOnly);
            // Handle camera on/off when helper puts camera away
            updateStateParticipantCameraOn(mRole.getHelperId(), !isPenOnly);
            listener.onParticipantCameraOnOffChanged(mRole.getHelperId(), !isPenOnly);
            return 0;
        }

        // Any participants path counts as handled here even when handleParticipantStateChange
        // returns -1, so subclass overrides never get such a path back as unhandled.
        if (TextUtils.equals(pathItems[0], "participants")) {
            handleParticipantStateChange(listener, pathItems, command);
            return 0;
        }

        // -1 tells subclass overrides that call this method to try their own paths.
        return -1;
    }

    /**
     * Freeze and pen-only are stored on the role object, not on the participant records.
     */
    void updateFrozen(boolean frozen) {
        mRole.setFrozen(frozen);
    }

    void updatePenOnly(boolean penOnly) {
        mRole.setPenOnly(penOnly);
    }


    /**
     * Applies a command whose path begins with participants; pathItems[1] is the participant id
     * and pathItems[2], if present, the field. Returns 0 when handled and -1 for unknown fields,
     * two-segment updates, or operations other than UPDATE on the bare participants path.
     */
    int handleParticipantStateChange(GssSessionStateChangedListener listener, String[] pathItems, GssStateCommand command) {

        String targetParticpantId;

        if (pathItems.length > 1) {
            targetParticpantId = pathItems[1];
            switch (command.getStateOperation()) {
                case UPDATE:
                    if (pathItems.length < 3) {
                        break;
                    }
                    if (TextUtils.equals(pathItems[2], "video_profile")) {
                        // A null video_profile value is dropped without any change and still
                        // reported as handled.
                        if (targetParticpantId == null || command.getParameters() == null) {
                            return 0;
                        }
                        updateStateParticipantVideoProfile(targetParticpantId, (Integer)command.getParameters());
                        listener.onParticipantVideoProfileChanged(targetParticpantId, (Integer)command.getParameters());
                        return 0;
                    }
                    if (TextUtils.equals(pathItems[2], "status")) {
                        // The status string is stored as given and passed on to the listener; the
                        // participant must already be in the map.
                        updateStateParticipantStatus(targetParticpantId, (String)command.getParameters());
                        if (Objects.equals(command.getParameters().toString(), "active")) {
                        } else if(Objects.equals(command.getParameters().toString(), "disconnected")) {
                        }
                        listener.onParticipantStatusChanged(targetParticpantId, (String)command.getParameters());
                        return 0;
                    }
                    if (TextUtils.equals(pathItems[2], "camera_on")) {
                        updateStateParticipantCameraOn(targetParticpantId, (Boolean)command.getParameters());
                        listener.onParticipantCameraOnOffChanged(targetParticpantId, (Boolean)command.getParameters());
                        return 0;
                    }
                    if (TextUtils.equals(pathItems[2], "supported_schemas")) {
                        // The listener is not notified of a supported_schemas change.
                        updateStateParticipantSupportedSchemas(targetParticpantId, (Object[]) command.getParameters());
                        return 0;
                    }

                    break;
                case ADD:
                    // For ADD the parameters are a map keyed by participant id, and only the entry
                    // for the id in the path is read: participants/p2 with {p2: {...}} adds p2.
                    Map<String, Object> participantJsonMap = (HashMap)command.getParameters();
                    StateParticipant stp = GssSessionStateFactory.getInstance().getStateParticipantFromMap((HashMap<String, Object>) participantJsonMap.get(targetParticpantId));
                    addStateParticipant(stp);
                    listener.onParticipantAdded(stp);
                    return 0;
                case DELETE:
                    // For DELETE the id comes from the parameters, not from the path, and the
                    // listener gets whatever record was removed.
                    stp = deleteStateParticipant((String) command.getParameters());
                    listener.onParticipantDeleted(stp);
                    return 0;
            }
        } else {
            // The bare participants path with UPDATE replaces the whole participant map with the
            // deserialized parameters, without notifying the listener.
            if (command.getStateOperation() == StateOperation.UPDATE) {
                Map<String, Map<String, Object>> participantJsonMap = (Map<String, Map<String, Object>>) command.getParameters();
                setStateParticipants(GssSessionStateDeserializer.deserializeStateParticipants(participantJsonMap));
                return 0;
            }
        }

        return -1;
    }

    StateParticipant deleteStateParticipant(String participantId) {
        // Map.remove returns null when the id is absent, so the caller may receive null.
        StateParticipant stp = mStateParticipants.remove(participantId);
        return stp;
    }

    void updateStateParticipantStatus(String participantId, String newStatus) {
        // These updaters look the participant up without a check, so the id must already be a key
        // of mStateParticipants.
        mStateParticipants.get(participantId).setStatus(newStatus);
    }

    void updateStateParticipantCameraOn(String participantId, boolean isCameraOn) {
        mStateParticipants.get(participantId).setCameraOn(isCameraOn);
    }
    void updateStateParticipantVideoProfile(String participantId, Integer newVideoProfile) {
        mStateParticipants.get(participantId).setVideoProfile(newVideoProfile);
    }
    void updateStateParticipantSupportedSchemas(String participantId, Object[] newSupportedSchemas) {
        // A null array leaves the participant's supported schemas untouched.
        if (newSupportedSchemas == null) {
            return;
        }
        List<Integer> schemas = new ArrayList<Integer>(newSupportedSchemas.length);
        for (Object schema : newSupportedSchemas) {
            // Each element must be an Integer; the participant's list is replaced as a whole, not
            // merged.
            schemas.add((Integer) schema);
        }
        mStateParticipants.get(participantId).setSupportedSchemas(schemas);
    }

    @Override
    public boolean isPhotoMode() {
        return false;
    }

    @Override
    public boolean isDocSharingEnabled() {
        return false;
    }

    @Override
    public boolean isTelestrationOnFieldEnabled() {
        return false;
    }

    @Override
    public boolean isThreePartyCallEnabled() {
        return false;
    }

    @Override
    public boolean isPenOnly() {
        return mRole.isPenOnly();
    }

    @Override
    public boolean isParticipantCameraOn(String participantId) {
        // Derived from the role rather than stored per participant: only a helper in pen-only mode
        // counts as camera-off. Schema 3 reads the participant record instead.
        return !(getLocalRoleType(participantId) == RoleType.HELPER && isPenOnly());
    }

    @Override
    public List<Feature> getFeatures() {
        // Callers get a read-only view of the live list, so in-place updates made by schema 2 show
        // through it.
        return Collections.unmodifiableList(features);
    }

    @Override
    public List<Feature> getDisabledFeatures() {
        // Returns null rather than an empty list, so callers must handle null until schema 3
        // overrides this.
        return null;
    }

    @Override
    public PhotoModes getPhotoMode() {
        // The photo getters here return fixed off values; schema 2 overrides them to read the
        // role.
        return PhotoModes.PHOTO_MODE_OFF;
    }

    @Override
    public int getUsePhotoState() {
        return 0;
    }

    @Override
    public String getUsePhotoInitiator() {
        return null;
    }

    @Override
    public void setUsePhotoInitiator(String initiator) {}

    @Override
    public Uri getUsePhotoUri() {
        return null;
    }

    @Override
    public void setUsePhotoUri(String uri) {}

    @Override
    public String getUsePhotoResourceId() {
        // Unlike the other photo getters, the resource id is read from the role even in this
        // schema.
        return mRole.getUsePhotoResourceId();
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return null;
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus status) {}

    @Override
    public RoleType getLocalRoleType(String participantId) {
        // The role queries below delegate to the current role object, which setRole replaces
        // whenever a role command arrives.
        return mRole.getRoleTypeFromParticipantId(participantId);
    }

    @Override
    public String getHelperId() {
        return mRole.getHelperId();
    }

    @Override
    public String getReceiverId() {
        return mRole.getReceiverId();
    }

    @Override
    public String getObserverId() {
        return mRole.getObserverId();
    }

    @Override
    public boolean isGiveHelpOnPhotoEnabled() { return false; }

    @Override
    public boolean isRecordingEnabled() { return false; }

    @Override
    public boolean isPanZoomOnPhotoEnabled() { return false; }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return SessionTelestrationMode.TWO_D;
    }

}
