/*
 * Adds photo-sharing state on top of the schema-3 session state. The build methods emit UPDATE
 * commands at role/params/... and participants/<id>/view_window paths. applyGssStateCommand
 * applies incoming commands back onto mRole and the participant entries, then notifies the
 * listener. A command at exactly "role" replaces the whole role; any other path goes to the parent
 * first, and only when the parent returns a negative result are photo locks, photo_resource and
 * the transform matrix handled here. When no branch matches, -1 is returned. View-window updates
 * are intercepted in handleParticipantStateChange before it falls back to the parent.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * see GssSessionState for details
 */
class GssSessionStateSchema4 extends GssSessionStateSchema3 implements GssSessionState {

    /**
     * Fixes the schema version at 4; the version-taking constructor lets subclasses pass their own
     * number through the same chain.
     */
    GssSessionStateSchema4(Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(4, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
    }

    GssSessionStateSchema4(int version, Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(version, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
    }

    /**
     * Build update command for change of photo state against one or more photos
     *
     * @param usePhoto usePhoto value
     * @return update state command
     */
    @Override
    public GssStateCommand buildUpdateUsePhotoCommand(Integer usePhoto) {
        // The value is wrapped in a one-element list, the same wrapping every builder here uses
        // for its single parameter.
        return new GssStateCommand("role/params/photo_resource/use_photo",
                StateOperation.UPDATE, Collections.singletonList(usePhoto));
    }

    @Override
    public GssStateCommand buildUpdatePenOnlyCommand(boolean penOnly) {
        return null;
    }

    @Override
    public boolean isPenOnly() {
        return false;
    }

    @Override
    public GssStateCommand buildUpdatePhotoModeCommand(PhotoModes photoMode) {
        // Sends the enum ordinal, which photoModeStateChange maps back through
        // PhotoModes.values(): a mode with ordinal 1 is sent as [1] and read back as modes[1], so
        // reordering the enum constants changes what each number means.
        return new GssStateCommand("role/params/photo_resource/use_mode",
                StateOperation.UPDATE, Collections.singletonList(photoMode.ordinal()));
    }

    @Override
    public GssStateCommand buildUpdatePhotoUriCommand(String photoUri) {
        // Prepends the path of the current use-photo URI with no separator: a path "/photos/" and
        // photoUri "x.jpg" give "/photos/x.jpg". getUsePhotoUri() must not be null here.
        return new GssStateCommand("role/params/photo_resource/photo_uri",
                StateOperation.UPDATE, Collections.singletonList(
                getUsePhotoUri().getPath() + photoUri));
    }

    @Override
    public GssStateCommand buildUpdatePhotoTransformMatrixCommand(float[] matrix) {
        // Boxes each element so the parameter is an object array, the shape the apply side casts
        // to Object[] before converting it back with Utils.getFloatArrayFromObjectArray.
        Float[] matrixF = new Float[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            matrixF[i] = matrix[i];
        }
        return new GssStateCommand("role/params/photo_transform_matrix",
                StateOperation.UPDATE, Collections.singletonList(matrixF));
    }

    @Override
    public GssStateCommand buildUpdateFreezeCommand(boolean freeze) {
        return null;
    }

    /**
     * api used by viewing participant to announce its viewable space; this api adds float
     * parameters to update view window command
     *
     * @param participantId destination participant id; local sid or remote sid
     * @param xUnit         unit width of viewable area
     * @param yUnit         unit height of viewable area
     * @return GssStateCommand ready to send
     */
    @Override
    public GssStateCommand buildUpdateViewWindowCommand(String participantId, float xUnit, float yUnit) {
        // The two units travel as a boxed Float[]; on receipt, updateStateParticipantViewWindow
        // reads each element as a Number.
        return new GssStateCommand("participants/" + participantId + "/view_window",
                StateOperation.UPDATE, Collections.singletonList(new Float[]{xUnit, yUnit}));
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener,
                                    String srcPid, String srcNid,
                                    String myPid, GssStateCommand command,
                                    int version) {
        // A command at exactly "role" carries the whole role as a map, so the old photo state,
        // photo mode and role mode are captured before setRole overwrites them.
        if (TextUtils.equals(command.getPath(), "role")) {
            int prevUsePhotoState = getUsePhotoState();
            PhotoModes prevPhotoMode = getPhotoMode();
            RoleBase.RoleMode prevRoleMode = mRole.getRoleMode();
            // Deserializes with this object's mVersion, so subclasses parse the role with their
            // own schema number.
            setRole(GssSessionStateDeserializer.deserializeRole(mVersion, (Map) command.getParameters()));
            if (prevUsePhotoState != getUsePhotoState()) {
                // The listener receives the photo mode from before the replacement, not the old
                // use-photo state.
                listener.onUsePhotoStateChanged(prevPhotoMode);
            }
            // onRoleModeChanged fires on every role replacement; its argument is true only when
            // the role mode stayed the same.
            if (prevRoleMode != mRole.getRoleMode()) {
                listener.onRoleModeChanged(false);
            } else {
                listener.onRoleModeChanged(true);
            }
            return 0;
        } else {
            // The parent gets first chance at the command; only a negative result falls through to
            // the photo paths below.
            if (super.applyGssStateCommand(listener, srcPid, srcNid, myPid, command, version) < 0) {
                // Matches any path under role/params/photo_locks/. The lock is stored and reported
                // under myPid, not srcPid.
                if (command.getPath().matches("role/params/photo_locks/.*")) {
                    switch (command.getStateOperation()) {
                        case CREATE:
                            // The parameter is a lock name; a name fromLockName does not recognise
                            // yields null, leaves the locks unchanged and still returns 0.
                            PhotoLockType lockType = PhotoLockType.fromLockName((String) command.getParameters());
                            if (lockType == null) {
                                break;
                            }
                            mRole.addPhotoLock(myPid, lockType);
                            listener.onPhotoLockAcquired(myPid, lockType);
                            break;
                        case DELETE:
                            // Removes this participant's lock and reports whatever type
                            // removePhotoLock returned for it.
                            PhotoLockType lockType2 = mRole.removePhotoLock(myPid);
                            listener.onPhotoLockReleased(myPid, lockType2);
                            break;
                    }
                    // Operations other than CREATE and DELETE change nothing but still count as
                    // handled.
                    return 0;
                } else if (TextUtils.equals(command.getPath(), "role/params/photo_resource")) {
                    Timber.d("applyGssStateCommand: %s", command.getParameters());
                    photoModeStateChange(listener, command, myPid);
                    return 0;
                } else if (TextUtils.equals(command.getPath(), "role/params/photo_transform_matrix")) {
                    // A null matrix is ignored, yet the command still counts as handled.
                    Object[] matrixObject = (Object[]) command.getParameters();
                    if (matrixObject != null) {
                        float[] matrix = Utils.getFloatArrayFromObjectArray(matrixObject);
                        mRole.setPhotoTransformationMatrix(matrix);
                        listener.onPhotoTransformMatrixChanged(myPid, matrix);
                    }
                    return 0;
                }
                return -1;
            }
        }
        // Reached when the parent handled the command.
        return 0;
    }

    @Override
    public boolean isPanZoomOnPhotoEnabled() {
        return StreamSupport.stream(features).anyMatch(f -> Objects.equals(f, Feature.PAN_ZOOM_ON_PHOTO));
    }

    /**
     * returns true or false based on photo-state-features-enablement
     *
     * @return true or false
     */
    @Override
    public boolean isPhotoLockRequired() {
        // A lock is needed only with PAN_ZOOM_ON_PHOTO on and a matching mode and state pair: GHOP
        // with state 5, or FREEZE with state 4. FREEZE with state 5 gives false.
        boolean featureEnabled = features.contains(Feature.PAN_ZOOM_ON_PHOTO);
        if (featureEnabled) {
            switch (mRole.getUsePhotoMode()) {
                case PHOTO_MODE_GHOP:
                    return mRole.getUsePhotoState() == 5;
                case PHOTO_MODE_FREEZE:
                    return mRole.getUsePhotoState() == 4;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public float[] getPhotoTransformationMatrix() {
        return mRole.getPhotoTransformationMatrix();
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        return mRole.getPhotoLocks();
    }

    @Override
    void photoModeStateChange(GssSessionStateChangedListener listener, GssStateCommand command, String srcPid) {
        // Each key in the photo_resource map is applied on its own, and keys not listed here are
        // ignored.
        Map gssState = (Map) command.getParameters();
        boolean startingUsePhoto = false;
        PhotoModes prevPhotoMode = getPhotoMode();
        for (Object o : gssState.keySet()) {
            String key = (String) o;
            switch (key) {
                case "use_mode": {
                    // The value must be an Integer. An index outside the enum range is logged and
                    // the current mode is kept: with three modes, 3 is rejected.
                    int modeIndex = (int) gssState.get(key);
                    PhotoModes[] modes = PhotoModes.values();
                    if (modeIndex >= 0 && modeIndex < modes.length) {
                        mRole.setUsePhotoMode(modes[modeIndex]);
                    } else {
                        Timber.w("photoModeStateChange: unknown use_mode %d", modeIndex);
                    }
                    break;
                }
                case "photo_uri":
                    mRole.setUsePhotoUri((String) gssState.get(key));
                    break;
                case "use_photo":
                    // Only a value that differs from the stored state changes it and triggers the
                    // notification.
                    if (mRole.getUsePhotoState() != ((int) gssState.get(key))) {
                        startingUsePhoto = true;
                        mRole.setUsePhotoState((int) gssState.get(key));
                    }
                    break;
                case "use_photo_initiator":
                    mRole.setUsePhotoInitiator((String) gssState.get(key));
                    break;
            }
        }
        // One notification follows the whole loop, using the mode captured before it, so when
        // use_mode and use_photo arrive together the listener sees the old mode.
        if (startingUsePhoto) {
            listener.onUsePhotoStateChanged(prevPhotoMode);
        }
    }

    @Override
    int handleParticipantStateChange(GssSessionStateChangedListener listener, String[] pathComponents, GssStateCommand command) {
        int result = -1;
        // For a path such as participants/abc/view_window, component 1 is the participant id and
        // component 2 the field.
        if (pathComponents.length > 2) {
            String pid = pathComponents[1];
            if (command.getStateOperation() == StateOperation.UPDATE &&
                    TextUtils.equals(pathComponents[2], "view_window")) {
                updateStateParticipantViewWindow(pid, (Object[]) command.getParameters());
                result = 0;
            }
        }
        // Anything other than a view_window UPDATE is passed to the parent unchanged.
        if (result < 0) {
            return super.handleParticipantStateChange(listener, pathComponents, command);
        } else {
            return result;
        }
    }

    /**
     * update array of view-window units of a participant; null values give zero units
     *
     * @param pid  path component
     * @param vals array of values
     */
    private void updateStateParticipantViewWindow(String pid, Object[] vals) {
        // A null array becomes a {0, 0} window; otherwise every element must be a non-null Number.
        float[] val;
        if (vals == null) {
            val = new float[]{0, 0};
        } else {
            val = new float[vals.length];
        }

        if (vals != null) {
            for (int i = 0; i < vals.length; i++) {
                val[i] = ((Number) vals[i]).floatValue();
            }
        }
        try {
            // requireNonNull turns a missing participant into a NullPointerException, which is
            // caught and logged, so the window is dropped.
            java.util.Objects.requireNonNull(mStateParticipants.get(pid)).setViewWindow(val);
        } catch (NullPointerException e) {
            Timber.e(e, "participant is null");
        }
    }
}
