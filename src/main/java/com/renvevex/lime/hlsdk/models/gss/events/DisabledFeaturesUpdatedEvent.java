package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.List;

/**
 * The features of the session that some participant's client cannot use.
 */
public class DisabledFeaturesUpdatedEvent {

    private final List<Feature> disabledFeatures;

    public DisabledFeaturesUpdatedEvent(List<Feature> disabledFeatures) {
        this.disabledFeatures = disabledFeatures;
    }

    public List<Feature> getDisabledFeatures() {
        return disabledFeatures;
    }
}
