package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A signal-strength indicator: five bars of rising height, of which the first numberOfBars are
 * drawn solid and the rest faint. It starts with all five.
 */
public class NetworkIndicatorView extends View {
    private static final int MAX_BARS = 5;

    private final Paint mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mNumberOfBars = MAX_BARS;

    public NetworkIndicatorView(Context context) {
        this(context, null);
    }

    public NetworkIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOnPaint.setColor(Color.WHITE);
        mOffPaint.setColor(Color.argb(0x55, 0xff, 0xff, 0xff));
    }

    /**
     * Redraws only on a change.
     */
    public void setNumberOfBars(int numberOfBars) {
        if (numberOfBars != mNumberOfBars) {
            mNumberOfBars = numberOfBars;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = bottom - getPaddingTop();
        // Each bar and each gap take one share: 5 bars and 4 gaps make 9.
        float slot = width / (2 * MAX_BARS - 1);
        for (int i = 0; i < MAX_BARS; i++) {
            float barLeft = left + 2 * i * slot;
            float barTop = bottom - height * (i + 1) / MAX_BARS;
            canvas.drawRect(barLeft, barTop, barLeft + slot, bottom, i < mNumberOfBars ? mOnPaint : mOffPaint);
        }
    }
}
