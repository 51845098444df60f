package com.renvevex.lime.misc;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scrolls to a position take about the given duration however
 * far the position is.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    private final int mDuration;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int durationMs) {
        super(context, orientation, reverseLayout);
        mDuration = durationMs;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        int itemSize = first == null ? 0
                : (getOrientation() == VERTICAL ? first.getHeight() : first.getWidth());
        int firstPosition = findFirstVisibleItemPosition();
        // The distance in pixels, estimated from the first visible item's size.
        final int distance = Math.max(1, Math.abs(position - firstPosition) * itemSize);

        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            // Each step of the scroll gets its share of the duration.
            @Override
            protected int calculateTimeForScrolling(int dx) {
                return (int) Math.ceil((double) mDuration * Math.min(dx, distance) / distance);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
