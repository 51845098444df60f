/*
 * Callback contract for changes to shared session state, with one method per kind of change:
 * document sharing, feature lists, freeze, participants, photo mode and locks, AR data, role mode
 * and telestration. Field-level changes pass an identifier, such as a participant, resource or
 * telestration id, together with the new value. Participant add, delete and update events pass the
 * whole StateParticipant instead. A few methods take no arguments, so the new value is not
 * delivered with those calls.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.util.List;
import java.util.Map;

public interface GssSessionStateChangedListener {
	void onDocSharingChanged(String fileName, DocSharingModes docSharingMode);

	void onDocSharingCurrentPageChanged(String resourceId, int currentPage);

	void onDocSharingModeChanged(String resourceId, DocSharingModes docSharingMode);

	void onDocSharingPageChanged(String resourceId, int currentPage);

	/**
	 * The map has the same shape as the "showing" map that GssSessionStateDeserializer reads from
	 * doc_sharing: String keys with Integer values.
	 */
	void onDocSharingParticipantPageShowingChanged(String resourceId, Map<String, Integer> participantPageShowing);

	void onDocSharingParticipantPageShowingUpdated(String resourceId, String participantId);

	void onDocSharingPresenterChanged(String resourceId, String participantId);

	/**
	 * Pages are keyed by page number, as built by deserializeDocSharing from the string keys of
	 * the pages map.
	 */
	void onDocSharingPagesChanged(String resourceId, SparseArray<DocSharingPageInfo> docSharingPages);

	void onDocSharingTotalPagesChanged(String resourceId, int totalPages);

	void onDocSharingUuidChanged(String resourceId, String newUuid);

	void onFeaturesChanged(List<Feature> oldFeatures);
	void onDisabledFeaturesChanged();

	void onFreezeChanged();

	void onParticipantAdded(StateParticipant participant);

	void onParticipantArCapableChanged(String participantId, boolean arCapable);

	void onParticipantCameraTypeChanged(String participantId, CameraType cameraType);

	void onParticipantCameraOnOffChanged(String participantId, boolean cameraOn);

	void onParticipantDeleted(StateParticipant participant);

	void onParticipantMirrorXChanged(String participantId, boolean mirrorX);

	void onParticipantMirrorYChanged(String participantId, boolean mirrorY);

	void onParticipantStatusChanged(String participantId, String status);

	void onParticipantStreamIdChanged(String participantId, String streamId);

	void onParticipantUpdated(StateParticipant participant);

	/**
	 * videoProfile is boxed and can be null, because the factory leaves it null when a participant
	 * map has no video_profile.
	 */
	void onParticipantVideoProfileChanged(String participantId, Integer videoProfile);

	void onPhotoModeChanged();

	void onPhotoLockAcquired(String video, PhotoLockType lock);

	void onPhotoLockReleased(String video, PhotoLockType lock);

	void onPhotoArMetaDataChanged(String participantId, PhotoArMetaData data);

	void onPhotoTransformMatrixChanged(String participantId, float[] matrix);

	void onRoleModeChanged(boolean sessionLocked);

	void onSessionArTrackingStatusChanged(String participantId, SessionArTrackingStatus status);

	void onSessionTelestrationModeChanged(String participantId, SessionTelestrationMode telestrationMode);

	void onTelestrationChanged(String telestrationId, boolean removed);

	void onTelestrationCleared(String telestrationId);

	void onTelestrationDeleted(String telestrationId, String entityId);

	void onTelestrationDepthChanged(float adjustedDepth);

	void onUsePhotoStateChanged(PhotoModes requestingMode);
}
