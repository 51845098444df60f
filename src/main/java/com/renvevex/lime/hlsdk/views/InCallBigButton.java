/*
 * Builds one clickable vertical column of header text, icon and footer text, in that order. Both
 * constructors call init first, because init creates the three child views that they then fill.
 * The code constructor takes texts, visibility flags, a drawable and a tint colour for all three
 * parts. The layout constructor reads the icon and footer from attributes, hides the header and
 * colours only the texts. setHeaderText can fill and show the header later, and getImageView lets
 * callers change the icon.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.misc.Util;

/**
 * A large labelled button of the call screen: an optional header text, an icon and an optional
 * footer text in one clickable column, used by popouts that show strings and by the
 * pick-participant dialog.
 *
 * From a layout it takes its icon from android:src and its footer from android:text; the header
 * is set with setHeaderText.
 */
public class InCallBigButton extends LinearLayout {
    /**
     * The order fixes the indexes read in the layout constructor: 0 is the icon drawable and 1 is
     * the footer text.
     */
    private static final int[] LAYOUT_ATTRS = {android.R.attr.src, android.R.attr.text};

    private TextView mHeader;
    private AppCompatImageView mImageView;
    private TextView mFooter;

    public InCallBigButton(Context context, boolean hasHeader, String header, boolean hasFooter, String footer,
                           Drawable drawable, int tintColorRes) {
        super(context);
        // Must come before any setter below, since mHeader, mImageView and mFooter are null until
        // init creates them.
        init(context);
        mHeader.setText(header);
        mHeader.setVisibility(hasHeader ? VISIBLE : GONE);
        mFooter.setText(footer);
        mFooter.setVisibility(hasFooter ? VISIBLE : GONE);
        mImageView.setImageDrawable(drawable);

        // As in ViewPair, the colorAccent attribute stands for the theme's accent colour.
        int tint = tintColorRes == android.R.attr.colorAccent
                ? Util.getAccentColor(context) : ContextCompat.getColor(context, tintColorRes);
        mHeader.setTextColor(tint);
        mFooter.setTextColor(tint);
        // The icon gets the same colour as the texts, so all three parts match.
        mImageView.setColorFilter(tint);
    }

    public InCallBigButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        TypedArray a = context.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
        mImageView.setImageDrawable(a.getDrawable(0));
        CharSequence footer = a.getText(1);
        // Both values are read before recycle, because the TypedArray must not be used after it.
        a.recycle();
        mFooter.setText(footer);
        // A layout without android:text gets no footer row at all.
        mFooter.setVisibility(footer != null ? VISIBLE : GONE);
        // The header starts hidden here until setHeaderText shows it.
        mHeader.setVisibility(GONE);

        // Unlike the other constructor, this one leaves the icon untinted and colours only the two
        // texts.
        int accent = Util.getAccentColor(context);
        mHeader.setTextColor(accent);
        mFooter.setTextColor(accent);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setHeaderText(String header) {
        mHeader.setText(header);
        // Shows the header whatever the text, so an empty string still leaves a visible, empty
        // row.
        mHeader.setVisibility(VISIBLE);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 8 dp in pixels for this screen, for example 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        setFocusable(true);
        TypedValue background = new TypedValue();
        // The background is set only when the theme resolves the attribute; otherwise the button
        // has no touch-feedback background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }

        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setAllCaps(true);
        mImageView = new AppCompatImageView(context);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Each child gets its own copy of the template params rather than sharing one object.
        addView(mHeader, new LayoutParams(params));
        addView(mImageView, new LayoutParams(params));
        addView(mFooter, new LayoutParams(params));
    }
}
