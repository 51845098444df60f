/*
 * Describes a shared session's state through three kinds of methods. Read accessors cover photo
 * mode, telestration, roles, participants, feature flags and doc-sharing fields. A set of
 * build...Command methods each return a GssStateCommand describing one change.
 * applyGssStateCommand takes such a command with its source participant, endpoint and version,
 * plus a listener, and returns an int. A few void setters change values without producing a
 * command.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.List;
import java.util.Map;

public interface GssSessionState {

    boolean isPhotoMode();

    boolean isPenOnly();

    SessionTelestrationMode getSessionTelestrationMode();

    boolean isFrozen();

    Telestration getTelestration();

    Uri getUsePhotoUri();

    int getUsePhotoState();

    String getUsePhotoInitiator();

    String getObserverId();

    String getHelperId();

    String getReceiverId();

    Map<String, PhotoLockType> getPhotoLocks();

    PhotoModes getPhotoMode();

    String getUsePhotoResourceId();

    float[] getPhotoTransformationMatrix();

    int getVersion();

    /**
     * Takes a device id, so the role is answered per device rather than once for the whole state.
     */
    RoleType getLocalRoleType(String deviceId);

    boolean isParticipantCameraOn(String deviceId);

    SessionArTrackingStatus getSessionArTrackingStatus();

    boolean isPhotoLockRequired();

    /**
     * This method and the setters below return nothing, unlike the build...Command methods, which
     * each return a GssStateCommand.
     */
    void addStateParticipant(StateParticipant stateParticipant);

    GssStateCommand buildUpdateSessionArTrackingStatusCommand(SessionArTrackingStatus sessionArTrackingStatus);

    /**
     * Takes a String, although getUsePhotoUri returns a Uri.
     */
    void setUsePhotoUri(String usePhotoUri);

    void setUsePhotoInitiator(String usePhotoInitiator);

    /**
     * Takes a boxed Integer, unlike the int from getUsePhotoState, so a null argument can reach
     * implementations.
     */
    GssStateCommand buildUpdateUsePhotoCommand(Integer usePhotoState);

    Map<String, StateParticipant> getStateParticipants();

    GssStateCommand buildUpdatePhotoUriCommand(String photoUri);

    GssStateCommand buildUpdatePhotoTransformMatrixCommand(float[] photoTransformationMatrix);

    GssStateCommand buildUpdateCallProfileCommand(String deviceId, Integer callProfile);

    GssStateCommand buildUpdateFreezeCommand(boolean frozen);

    GssStateCommand buildUpdatePhotoArMetaDataCommand(PhotoArMetaData photoArMetaData);

    GssStateCommand buildUpdateArCapableCommand(String deviceId, boolean arCapable);

    GssStateCommand buildUpdateCameraStatusCommand(String deviceId, boolean cameraOn);

    GssStateCommand buildUpdateCameraTypeCommand(String deviceId, String cameraType);

    GssStateCommand buildUpdatePenOnlyCommand(boolean penOnly);

    GssStateCommand buildUpdatePhotoModeCommand(PhotoModes photoMode);

    GssStateCommand buildClearAllTelestrationCommand();

    GssStateCommand buildUpdateRoleCommand(RoleType roleType, String assignee);

    GssStateCommand buildUpdateMirrorXCommand(String deviceId, boolean mirrorX);

    GssStateCommand buildUpdateMirrorYCommand(String deviceId, boolean mirrorY);

    GssStateCommand buildUpdateViewWindowCommand(String deviceId, float ex, float ey);

    GssStateCommand buildUpdateCoopRolesCommand(String deviceId, String coopRoles);

    GssStateCommand buildUpdateOpenTokStreamIdCommand(String deviceId, String openTokStreamId);

    /**
     * Receives the command together with the sending participant's id and name, an endpoint, a
     * version number and a listener. The meaning of the returned int is left to implementations.
     */
    int applyGssStateCommand(GssSessionStateChangedListener gssSessionStateChangedListener, String sourceParticipantId,
                              String sourceParticipantName, String apiEndpoint, GssStateCommand gssStateCommand,
                              int gssVersion);
    /**
     * There is one query for each Feature constant except UNSUPPORTED_FEATURE, matched by name.
     */
    boolean isRecordingEnabled();

    boolean isGiveHelpOnPhotoEnabled();

    boolean isPanZoomOnPhotoEnabled();

    boolean isThreePartyCallEnabled();

    boolean isDocSharingEnabled();

    boolean isTelestrationOnFieldEnabled();

    boolean shouldShowOtherUserNeedsUpgradeMessage(String canonicalizedName);

    boolean shouldShowCurrentUserNeedsUpgradeMessage(String canonicalizedName);

    /**
     * Both lists hold Feature values, and names converted through Feature.fromGssName become
     * UNSUPPORTED_FEATURE when unknown, so that constant may appear here.
     */
    List<Feature> getDisabledFeatures();

    List<Feature> getFeatures();

        /**
         * These doc-sharing accessors return the same types as DocSharing's getters, one for each
         * of its fields.
         */
        String getDocSharingUuid();

        DocSharingModes getDocSharingMode();

        int getDocSharingCurrentPage();

        int getDocSharingTotalPages();

        String getDocSharingPresenterParticipantId();

        SparseArray<DocSharingPageInfo> getDocSharingPages();

     Map<String, Integer> getDocSharingParticipantPageShowing();

    /**
     * This is the only setter for AR tracking status, while
     * buildUpdateSessionArTrackingStatusCommand takes the same type but returns a command instead.
     */
    void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus);
}
