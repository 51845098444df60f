/*
 * Extends the schema 1 state with photo sharing, per-participant video profiles and a feature
 * list. Its applyGssStateCommand first runs the schema 1 handling and only when that returns -1
 * tries the role/params photo map and the features list, so paths known to schema 1 keep their
 * behaviour. Photo state is kept on the shared role object, and the photo getters that schema 1
 * stubbed now read from it.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

class GssSessionStateSchema2 extends GssSessionStateSchema1 implements GssSessionState {

    /**
     * Fixes the version at 2; the other constructor passes a subclass's version up.
     */
    GssSessionStateSchema2(Map<String, StateParticipant> stateParticipants, Role role, Telestration telestration, List<String> features, List<String> disabledFeatures) {
        super(2, stateParticipants, role, telestration, features, disabledFeatures);
    }

    GssSessionStateSchema2(int schemaVersion, Map<String, StateParticipant> stateParticipants, Role role, Telestration telestration, List<String> features, List<String> disabledFeatures) {
        super(schemaVersion, stateParticipants, role, telestration, features, disabledFeatures);
    }

    @Override
    public GssStateCommand buildUpdateUsePhotoCommand(Integer state) {
        return new GssStateCommand("role/params/use_photo",
                StateOperation.UPDATE,
                Collections.singletonList(state));
    }

    @Override
    public GssStateCommand buildUpdatePhotoUriCommand(String uriPath) {
        // The new value is the current photo URI's path with uriPath appended, e.g. /photos/ and
        // a.jpg give /photos/a.jpg; a photo URI must already be set.
        return new GssStateCommand("role/params/photo_uri",
                StateOperation.UPDATE,
                Collections.singletonList(getUsePhotoUri().getPath() + uriPath));
    }

    @Override
    public GssStateCommand buildUpdateCallProfileCommand(String participantId, Integer videoProfile) {
        // The participant id is embedded in the path, e.g. participants/p1/video_profile, matching
        // what the schema 1 participant handler parses.
        return new GssStateCommand("participants/" + participantId + "/video_profile",
                StateOperation.UPDATE,
                Collections.singletonList(videoProfile)
        );
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener, String participantId, String sessionId, String clientId, GssStateCommand command, int currentFocusedParticipant) {

        // The parent handler runs first, so the checks below see only paths it rejected with -1.
        int result = super.applyGssStateCommand(listener, participantId, sessionId, clientId, command, currentFocusedParticipant);
        if (result < 0) {

            // Only the exact path role/params arrives here: the plain role path and
            // role/params/frozen and pen_only are matched earlier.
            if (TextUtils.equals(command.getPath(), "role/params")) {
                photoModeStateChange(listener, command, clientId);
                return 0;
            }
            if (TextUtils.equals(command.getPath(), "features")) {
                // Operations other than UPDATE on features are consumed without change and still
                // return 0.
                if (command.getStateOperation() == StateOperation.UPDATE) {
                    // The old list must be copied before updateFeatures overwrites it: the listener
                    // tells the changed features from the old and the new lists.
                    List<Feature> oldFeatures = new ArrayList<>(features);
                    updateFeatures((Object[]) command.getParameters());
                    listener.onFeaturesChanged(oldFeatures);
                }
                return 0;
            }
        }
        return result;
    }

    void photoModeStateChange(GssSessionStateChangedListener listener, GssStateCommand command, String clientId) {
        Map<String, Object> parameters = (Map<String, Object>) command.getParameters();
        boolean photoUiChange = false;
        Timber.d("photoModeStateChange: %s", parameters);
        // The mode is captured before any parameter is applied, so the listener receives the mode
        // as it was before this command.
        PhotoModes currentPhotoMode = getPhotoMode();
        for(String parameterName : parameters.keySet()) {
            // Keys other than the three below are ignored, and only use_photo can trigger a
            // notification; the initiator and URI are stored without one.
            switch(parameterName) {
                case "use_photo":
                    // If the current state is not the same as the new state, flag changes and update the state.
                    if(mRole.getUsePhotoState() != ((Integer) parameters.get(parameterName)).intValue()) {
                        mRole.setUsePhotoState((Integer) parameters.get(parameterName));
                        photoUiChange = true;
                    }
                    break;
                case "use_photo_initiator":
                    mRole.setUsePhotoInitiator((String) parameters.get(parameterName));
                    break;
                case "photo_uri":
                    mRole.setUsePhotoUri((String) parameters.get(parameterName));
                    break;
            }
        }
        if (photoUiChange) {
            listener.onUsePhotoStateChanged(currentPhotoMode);
        }
    }

    /**
     * Returns the symmetric difference between the current and the given features, newly added
     * ones first: current [A, B] and new [B, C] give [C, A].
     */
    private List<Feature> getChangedFeatures(Object[] features) {
        List<Feature> changedFeatures = new ArrayList<>();

        List<Feature> newFeatures = new ArrayList<>();
        for(Object feature : features) newFeatures.add(Feature.fromGssName((String) feature));

        for(Feature feature : newFeatures) {
            if(!this.features.contains(feature)) changedFeatures.add(feature);
        }

        for(Feature feature : this.features) {
            if(!newFeatures.contains(feature)) changedFeatures.add(feature);
        }

        return changedFeatures;
    }

    private void updateFeatures(Object[] features) {
        // The list is cleared and refilled in place, so read-only views handed out by getFeatures
        // reflect the new contents.
        this.features.clear();

        for(Object feature : features) this.features.add(Feature.fromGssName((String) feature));
    }

    @Override
    public boolean isGiveHelpOnPhotoEnabled() {
        // True when the current feature list holds GIVE_HELP_ON_PHOTO; schema 3 tests RECORDING
        // the same way.
        return StreamSupport.stream(features).anyMatch(feature -> Objects.equals(feature, Feature.GIVE_HELP_ON_PHOTO));
    }

    @Override
    public boolean isPhotoMode() {
        // Any use-photo state above zero counts as photo mode; zero or a negative value means off.
        return mRole.getUsePhotoState() > 0;
    }

    @Override
    public PhotoModes getPhotoMode() {
        return mRole.getUsePhotoMode();
    }

    @Override
    public int getUsePhotoState() {
        return mRole.getUsePhotoState();
    }

    @Override
    public String getUsePhotoInitiator() { return mRole.getUsePhotoInitiator(); }

    @Override
    public void setUsePhotoInitiator(String initiator) { mRole.setUsePhotoInitiator(initiator);}

    @Override
    public Uri getUsePhotoUri() {
        return mRole.getUsePhotoUri();
    }

    @Override
    public void setUsePhotoUri(String uri) { mRole.setUsePhotoUri(uri); }
}
