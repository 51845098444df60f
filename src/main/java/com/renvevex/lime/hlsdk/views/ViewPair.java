/*
 * Holds the ids that describe a view: its id, drawable, content description and tint, plus
 * optional label, header and footer ids. It is built through Builder, which defaults the tint to
 * the theme accent attribute and the three optional ids to -1, meaning absent.
 */
package com.renvevex.lime.hlsdk.views;

public class ViewPair {
    private final Integer viewId;
    private Integer drawableResourceId;
    private Integer contentDescriptionId;
    private final Integer tintColorResourceId;
    private final int labelId;
    private final int headerId;
    private final int footerId;

    public ViewPair(Integer viewId,
                    Integer drawableResourceId,
                    Integer contentDescriptionId,
                    Integer tintColorResourceId,
                    int labelId,
                    int headerId,
                    int footerId) {
        this.viewId = viewId;
        this.drawableResourceId = drawableResourceId;
        this.contentDescriptionId = contentDescriptionId;
        this.tintColorResourceId = tintColorResourceId;
        this.labelId = labelId;
        this.headerId = headerId;
        this.footerId = footerId;
    }

    /**
     * Getters unbox to int, so a viewId, drawable or content description left null in the builder
     * throws NullPointerException when read.
     */
    public int getViewId() {
        return viewId;
    }

    public int getDrawableResourceId() {
        return drawableResourceId;
    }

    public int getContentDescriptionId() {
        return contentDescriptionId;
    }

    public int getTintColorResourceId() {
        return tintColorResourceId;
    }
    /**
     * True for the builder default or an explicit colorAccent; a null tint throws when unboxed.
     */
    public boolean isAccentColor() { return tintColorResourceId == android.R.attr.colorAccent; }

    public int getLabelId() { return labelId; }
    /**
     * Any non-negative id counts as present; the builder default of -1 means none.
     */
    public boolean hasLabel() { return labelId >= 0; }

    public int getHeaderId() { return headerId; }
    public boolean hasHeader() { return headerId >= 0; }

    public int getFooterId() { return footerId; }
    public boolean hasFooter() { return footerId >= 0; }

    public static class Builder {

        Integer viewId;
        Integer drawableResourceId;
        Integer contentDescriptionId;
        Integer tintColorResourceId;
        int labelId;
        int headerId;
        int footerId;

        /**
         * viewId, drawable and content description stay null unless they are set.
         */
        public Builder() {
            this.tintColorResourceId = android.R.attr.colorAccent;
            this.labelId = -1;
            this.headerId = -1;
            this.footerId = -1;
        }

        public Builder setViewId(Integer viewId) {
            this.viewId = viewId;
            return this;
        }

        public Builder setDrawableResourceId(Integer drawableResourceId) {
            this.drawableResourceId = drawableResourceId;
            return this;
        }

        public Builder setContentDescriptionId(Integer contentDescriptionId) {
            this.contentDescriptionId = contentDescriptionId;
            return this;
        }

        public Builder setTintColorResourceId(Integer tintColorResourceId) {
            this.tintColorResourceId = tintColorResourceId;
            return this;
        }

        public Builder setLabelId(int labelId) {
            this.labelId = labelId;
            return this;
        }

        public Builder setHeaderId(int headerId) {
            this.headerId = headerId;
            return this;
        }

        public Builder setFooterId(int footerId) {
            this.footerId = footerId;
            return this;
        }

        /**
         * Copies the builder's current values, so later setter calls on the builder don't affect
         * pairs already built.
         */
        public ViewPair build() {
            return new ViewPair(
                    viewId, drawableResourceId, contentDescriptionId, tintColorResourceId,
                    labelId, headerId, footerId);

        }
    }
}
