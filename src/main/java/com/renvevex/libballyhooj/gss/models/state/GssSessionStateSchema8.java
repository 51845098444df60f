/*
 * Incoming state commands are first offered to the schema 7 parent, and only when it answers with
 * a negative result are the three role paths here checked. Each of those paths needs an UPDATE
 * operation; the decoded value is stored on the role and the listener is told, along with the
 * request id. Outgoing changes go through the build methods, which pack values into
 * GssStateCommand objects under the same paths the apply method matches.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.opengl.Matrix;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * GSS session state schema 8: adds photo AR meta data, AR tracking status and
 * telestration mode handling.
 */
class GssSessionStateSchema8 extends GssSessionStateSchema7 implements GssSessionState {

    GssSessionStateSchema8(DocSharing docSharing, Map<String, StateParticipant> participants,
                                      Role role, Telestration telestration, List<String> helperIds, List<String> observerIds) {
        // Passes 8 as the schema number; the parent does the rest of the construction.
        super(8, docSharing, participants, role, telestration, helperIds, observerIds);
        this.mDocSharing = docSharing;

        Timber.d(this.toString());
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener, String sourcePeerId, String command,
                                    String commandReqId, GssStateCommand parameters, final int sessionSchema) {

        // If super finds something, stop here.
        if (super.applyGssStateCommand(listener, sourcePeerId, command, commandReqId, parameters, sessionSchema) >= 0) {
            // Any non-negative parent result is collapsed to 0 here.
            return 0;
        } else if (TextUtils.equals(parameters.getPath(), "role/params/photo_ar_meta_data") && parameters.getStateOperation() == StateOperation.UPDATE) {
            // The parameters must be a map of field names to values; any other type fails this
            // cast with a ClassCastException.
            @SuppressWarnings("unchecked")
            PhotoArMetaData photoArMetaData = new PhotoArMetaData((Map<String, Object>) parameters.getParameters());
            mRole.setPhotoArMetaData(photoArMetaData);
            listener.onPhotoArMetaDataChanged(commandReqId, photoArMetaData);
            return 0;
        } else if (TextUtils.equals(parameters.getPath(), "role/params/session_ar_tracking_status") &&
                parameters.getStateOperation() == StateOperation.UPDATE) {
            // The parameter must be a boxed Integer, which fromInt maps to a tracking status; a
            // non-Integer value fails the cast.
            SessionArTrackingStatus status = SessionArTrackingStatus.fromInt((Integer)parameters.getParameters());
            mRole.setSessionArTrackingStatus(status);
            listener.onSessionArTrackingStatusChanged(commandReqId, status);
        } else if (TextUtils.equals(parameters.getPath(), "role/params/session_telestration_mode") &&
                parameters.getStateOperation() == StateOperation.UPDATE) {
            // Decoded the same way as the tracking status, but for the telestration mode.
            SessionTelestrationMode mode = SessionTelestrationMode.fromInt((Integer)parameters.getParameters());
            mRole.setSessionTelestrationMode(mode);
            listener.onSessionTelestrationModeChanged(commandReqId, mode);
        }

        return -1;
    }

    @Override
    public GssStateCommand buildUpdatePhotoArMetaDataCommand(PhotoArMetaData data) {
        // No meta data means no command, so callers must handle a null result.
        if (data == null) {
            return null;
        }

        Map<String, Object> metaDataParameterMap = new HashMap<>();

        float[] projectionMatrix = data.getProjectionMatrix();
        // A missing or short projection matrix is replaced by a 4x4 identity, so the command
        // always carries 16 values. For example, a 9-element array is sent as identity, while a
        // 20-element array is cut to its first 16 entries by the loop below.
        if (projectionMatrix == null || projectionMatrix.length < 16) {
            projectionMatrix = new float[16];
            Matrix.setIdentityM(projectionMatrix, 0);
        }

        float[] poseMatrix = data.getPoseMatrix();
        if (poseMatrix == null || poseMatrix.length < 16) {
            poseMatrix = new float[16];
            Matrix.setIdentityM(poseMatrix, 0);
        }

        ArrayList<Object> projectionMatrixValues = new ArrayList<>(16);
        ArrayList<Object> poseMatrixValues = new ArrayList<>(16);
        // Both arrays are at least 16 long at this point, so indexes 0 to 15 are in range; each
        // float is boxed into its list.
        for (int x = 0; x < 16; x++) {
            projectionMatrixValues.add(projectionMatrix[x]);
            poseMatrixValues.add(poseMatrix[x]);
        }

        metaDataParameterMap.put("projection_matrix", projectionMatrixValues);
        metaDataParameterMap.put("pose_matrix", poseMatrixValues);
        metaDataParameterMap.put("mirror_x", data.isMirrorX());
        metaDataParameterMap.put("mirror_y", data.isMirrorY());

        // The map is wrapped read-only and sent as the single element of the parameter array.
        return new GssStateCommand(
                "role/params/photo_ar_meta_data",
                StateOperation.UPDATE,
                new Object[]{Collections.unmodifiableMap(metaDataParameterMap)});
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        // These accessors read and write straight through to the role; this state keeps no copy of
        // its own.
        return mRole.getSessionArTrackingStatus();
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus status) {
        mRole.setSessionArTrackingStatus(status);
    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return mRole.getSessionTelestrationMode();
    }

    @Override
    public GssStateCommand buildUpdateSessionArTrackingStatusCommand(SessionArTrackingStatus trackingStatus) {
        // Sends the status's value as a one-element list; trackingStatus must not be null because
        // it is dereferenced.
        return new GssStateCommand(
                "role/params/session_ar_tracking_status",
                StateOperation.UPDATE,
                Collections.singletonList(trackingStatus.getSessionArTrackingStatus()));
    }
}
