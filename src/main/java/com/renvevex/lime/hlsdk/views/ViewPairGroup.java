package com.renvevex.lime.hlsdk.views;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of buttons in an action bar popout: an optional name, an optional explanation shown
 * with an icon, and the ViewPairs in display order. As in ViewPair, a negative resource id means
 * the part is absent.
 */
public class ViewPairGroup {
    private final int nameResource;
    private final List<ViewPair> viewPairs;
    private int explanationResourceId = -1;
    private int drawableResourceId = -1;

    public ViewPairGroup(int nameResource) {
        this(nameResource, new ArrayList<>());
    }

    public ViewPairGroup(int nameResource, List<ViewPair> viewPairs) {
        this.nameResource = nameResource;
        this.viewPairs = new ArrayList<>(viewPairs);
    }

    public void addViewPair(ViewPair viewPair) {
        viewPairs.add(viewPair);
    }

    public List<ViewPair> getViewPairs() {
        return viewPairs;
    }

    public boolean isEmpty() {
        return viewPairs.isEmpty();
    }

    public int getNameResource() {
        return nameResource;
    }

    public boolean hasLabel() {
        return nameResource >= 0;
    }

    public boolean hasExplanation() {
        return explanationResourceId >= 0;
    }

    public int getExplanationResourceId() {
        return explanationResourceId;
    }

    public void setExplanationResourceId(int explanationResourceId) {
        this.explanationResourceId = explanationResourceId;
    }

    /**
     * The icon shown beside the explanation.
     */
    public int getDrawableResourceId() {
        return drawableResourceId;
    }

    public void setDrawableResourceId(int drawableResourceId) {
        this.drawableResourceId = drawableResourceId;
    }
}
