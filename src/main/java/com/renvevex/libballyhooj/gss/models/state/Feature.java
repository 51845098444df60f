/*
 * Turns feature name strings into enum constants through a lookup table that is built once, when
 * the enum class initializes. Any name without a matching constant falls back to
 * UNSUPPORTED_FEATURE.
 */
package com.renvevex.libballyhooj.gss.models.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Feature {

    RECORDING ("record_session"),
    GIVE_HELP_ON_PHOTO ("give_help_on_photo"),
    PAN_ZOOM_ON_PHOTO ("pan_zoom_on_photo"),
    THREE_PARTY_CALL ("three_party_call"),
    DOC_SHARING ("document_sharing"),
    TELESTRATION_ON_FIELD ("telestration_on_field"),
    /**
     * Used for received feature names that are not known
     */
    UNSUPPORTED_FEATURE ("unsupported_feature");

    /**
     * Filled by the static block below with each constant's gssName, and never written after that.
     */
    private static Map<String, Feature> featureMap = new HashMap<>();

    private final String gssName;

    static {
        for (Feature f : Feature.values()) {
            featureMap.put(f.gssName, f);
        }
    }

    Feature(String gssName) {
        this.gssName = gssName;
    }

    public static Feature fromGssName(String gssName) {
        Feature feature = featureMap.get(gssName);
        // "document_sharing" gives DOC_SHARING, while "foo" or null gives UNSUPPORTED_FEATURE,
        // because the map holds no entry for either.
        return feature == null ? UNSUPPORTED_FEATURE : feature;
    }

    /**
     * Keeps the input order and any duplicates, giving one result per name; a null list throws.
     */
    public static List<Feature> fromGssNames(List<String> gssNames) {
        List<Feature> features = new ArrayList<>();
        for (String name : gssNames) {
            features.add(fromGssName(name));
        }
        return features;
    }
}
