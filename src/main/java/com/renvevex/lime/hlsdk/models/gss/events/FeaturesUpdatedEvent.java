package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * The session's features changed. The changed features are those in only one of the new and the
 * old lists, taken when the event is built.
 */
public class FeaturesUpdatedEvent {

    private final List<Feature> features;
    private final List<Feature> changedFeatures = new ArrayList<>();

    public FeaturesUpdatedEvent(List<Feature> features, List<Feature> oldFeatures) {
        this.features = features;
        for (Feature feature : features) {
            if (!oldFeatures.contains(feature)) {
                changedFeatures.add(feature);
            }
        }
        for (Feature feature : oldFeatures) {
            if (!features.contains(feature)) {
                changedFeatures.add(feature);
            }
        }
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public List<Feature> getChangedFeatures() {
        return changedFeatures;
    }
}
