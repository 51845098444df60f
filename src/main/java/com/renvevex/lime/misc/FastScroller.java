/*
 * Lays out a bubble and a drag handle side by side and moves both vertically with setY. The scroll
 * listener added by setRecyclerView places the handle at the list's scroll proportion of this
 * view's height. A drag on the handle strip places the handle under the finger, shows the bubble
 * and scrolls the list to the item at the same proportion. The handle's selected state is shared
 * between the two paths. While it is set, scroll callbacks are ignored, so the list's own
 * scrolling does not pull the handle away from the finger. The list must use a
 * LinearLayoutManager.
 */
package com.renvevex.lime.misc;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.lime.adapters.FindFriendsDataAdapter;

/**
 * A scroll handle beside a RecyclerView: dragging it jumps the list to the same proportion of its
 * items, and scrolling the list moves it. While it is dragged a bubble beside it shows the
 * adapter's current value (FindFriendsDataAdapter.getValue(): the first letter of the row bound
 * last). Place it over the list's end edge, as tall as the list.
 */
public class FastScroller extends LinearLayout {
    private final TextView mBubble;
    private final View mHandle;
    private RecyclerView mRecyclerView;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (mHandle.isSelected()) {
                return;
            }
            // range is the scrollable distance. For example, range 2000 and offset 500 give 0.25,
            // which in an 800 px view puts the handle's centre at 200. A list that fits on screen
            // has range 0 and puts the handle at the top.
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            float proportion = range > 0 ? (float) recyclerView.computeVerticalScrollOffset() / range : 0f;
            setPositions(proportion * getHeight());
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        int accent = com.renvevex.lime.hlsdk.misc.Util.getAccentColor(context);

        mBubble = new TextView(context);
        mBubble.setGravity(Gravity.CENTER);
        mBubble.setTextColor(0xffffffff);
        mBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mBubble.setMinWidth(dp(56));
        mBubble.setMinHeight(dp(56));
        mBubble.setPadding(dp(8), 0, dp(8), 0);
        GradientDrawable bubbleShape = new GradientDrawable();
        bubbleShape.setColor(accent);
        bubbleShape.setCornerRadius(dp(28));
        mBubble.setBackground(bubbleShape);
        // INVISIBLE rather than GONE keeps the bubble's size in the layout, so the handle does not
        // shift sideways when it appears.
        mBubble.setVisibility(INVISIBLE);
        addView(mBubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mHandle = new View(context);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(accent);
        handleShape.setCornerRadius(dp(4));
        mHandle.setBackground(handleShape);
        // The handle is 8 dp wide and 48 dp tall, with 8 dp of margin toward the bubble and 4 dp
        // at the end.
        LayoutParams handleParams = new LayoutParams(dp(8), dp(48));
        handleParams.setMarginStart(dp(8));
        handleParams.setMarginEnd(dp(4));
        addView(mHandle, handleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            // Detaches from the previous list, so only the current one moves the handle.
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        // The list passed in must not be null.
        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the handle's strip start a drag; the bubble's area passes them on.
                if (event.getX() < mHandle.getX() - mHandle.getWidth()) {
                    // For example, with the handle at x 80 and 8 px wide, a press left of 72 is
                    // not taken, so the rest of that gesture goes elsewhere.
                    return false;
                }
                // Marks the drag, so onScrolled ignores the scrolling this drag causes.
                mHandle.setSelected(true);
                mBubble.setVisibility(VISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setPositions(event.getY());
                // The handle follows the finger first. The list scroll that follows then triggers
                // onScrolled, which returns early while the handle is selected.
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Once cleared, the next list scroll moves the handle back to the list's own
                // proportion.
                mHandle.setSelected(false);
                mBubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollListTo(float y) {
        // Without a list or adapter the handle still moves, but nothing scrolls.
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return;
        }
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        float proportion = Math.max(0f, Math.min(1f, y / getHeight()));
        // For example, y 400 in an 800 px view with 101 items gives round(0.5 × 100) = item 50.
        // The top and bottom edges reach the first and last items.
        int position = Math.round(proportion * (itemCount - 1));
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Only this adapter supplies bubble text; with any other adapter the bubble keeps its
        // previous text.
        if (mRecyclerView.getAdapter() instanceof FindFriendsDataAdapter) {
            mBubble.setText(((FindFriendsDataAdapter) mRecyclerView.getAdapter()).getValue());
        }
    }

    /**
     * Centres the handle on y, kept inside this view, with the bubble's bottom at the handle's
     * centre.
     */
    private void setPositions(float y) {
        // With an 800 px view and a 48 px handle, y 10 gives -14, clamped to 0, and y 790 gives
        // 766, clamped to 752.
        float handleY = Math.max(0, Math.min(getHeight() - mHandle.getHeight(), y - mHandle.getHeight() / 2f));
        mHandle.setY(handleY);
        float bubbleY = handleY + mHandle.getHeight() / 2f - mBubble.getHeight();
        // Near the top the bubble cannot rise above the view, so it sits at 0 and overlaps the
        // handle's centre rather than ending at it.
        mBubble.setY(Math.max(0, Math.min(getHeight() - mBubble.getHeight(), bubbleY)));
    }

    private int dp(int value) {
        // The pixel value is truncated to an int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
