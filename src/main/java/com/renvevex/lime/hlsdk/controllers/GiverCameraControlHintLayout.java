/*
 * ConstraintLayout that forwards window attach and detach to a GiverCameraControlLiveView, which
 * fills the receiver-only and merged-view containers of this layout. All three constructors create
 * the same live view, so the layout behaves the same whether it is built in code or inflated from
 * XML.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvevex.lime.hlsdk.R;

/**
 * Custom layout for the camera control hint screen.
 */
public class GiverCameraControlHintLayout extends ConstraintLayout {

    private final LiveViewLayout liveViewLayout;

    public GiverCameraControlHintLayout(Context context) {
        super(context);
        // The receiver-only container is passed as the left id and the merged container as the
        // right id, matching the left view that shows the receiver image and the right view that
        // shows the merged one.
        liveViewLayout = new GiverCameraControlLiveView(R.id.receiver_only_container, R.id.merged_view_container);
    }

    public GiverCameraControlHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        liveViewLayout = new GiverCameraControlLiveView(R.id.receiver_only_container, R.id.merged_view_container);
    }

    public GiverCameraControlHintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        liveViewLayout = new GiverCameraControlLiveView(R.id.receiver_only_container, R.id.merged_view_container);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        liveViewLayout.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The live view receives this layout after super has attached it, together with the
        // container ids given at construction.
        liveViewLayout.onAttachedToWindow(this);
    }
}
