/*
 * Base for the action bar's popout menus. Subclasses decide which items a menu holds and call
 * setupMenu, which turns groups of ViewPair descriptions into real views inside this LinearLayout,
 * whose default horizontal orientation is never changed. Groups sit side by side with a vertical
 * accent-colored divider between them. A group with a label is wrapped in its own column holding a
 * caption, an optional explanation row, a row of buttons and, in showStrings mode, a close
 * caption. Each item becomes a big text button, an icon with a label, or a bare icon button, and
 * each one takes the pair's view id and the shared click listener, so a single listener can tell
 * items apart by id.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.views.InCallBigButton;
import com.renvevex.lime.hlsdk.views.ViewPair;
import com.renvevex.lime.hlsdk.views.ViewPairGroup;

import java.util.List;

public abstract class PopoutMenuLayout extends LinearLayout {
    public PopoutMenuLayout(Context context) {
        super(context);
    }

    public PopoutMenuLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PopoutMenuLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clears and fills the layout for the current state and returns the layout to show;
     * PopoutMenuViewGroup.open calls it each time a menu opens.
     */
    abstract PopoutMenuLayout populateMenu(Context context, OnClickListener onClickListener, ActionBarState actionBarState);
    abstract boolean anyButtonsAvailable();

    /**
     * Appends to whatever children already exist, so a subclass clears the layout first, as
     * ModeMenu.populateMenu does with removeAllViews; showStrings switches every item to a big
     * button with header and footer text and adds a close caption to labelled groups.
     */
    protected void setupMenu(Context context, OnClickListener onClickListener, List<ViewPairGroup> groups, boolean showStrings) {
        setBackground(ContextCompat.getDrawable(context, R.drawable.action_bar_popout_background));
        // This single LayoutParams object is handed to every bare icon button, so they all share
        // one vertically centred, wrap-content layout.
        LinearLayout.LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;

        // False for the first group only, so a divider goes between groups and never before the
        // first or after the last.
        boolean showDivider = false;
        for(ViewPairGroup group : groups) {
            if(showDivider) {
                // VERTICAL here yields a thin full-height line, which suits groups placed side by
                // side.
                addView(getDivider(context, LinearLayout.VERTICAL));
            }

            // Items go straight into this layout unless the group has a label, in which case they
            // go into the group's own button row.
            ViewGroup container = this;
            if(group.hasLabel()) {
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                LinearLayout layout = new LinearLayout(context);
                int margin = (int) context.getResources().getDimension(R.dimen.popout_menu_margin);
                layout.setPadding(margin, margin, margin, margin);
                layout.setLayoutParams(params);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

                LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                TextView name = new TextView(context);
                name.setAllCaps(true);
                name.setText(group.getNameResource());
                name.setGravity(Gravity.CENTER);
                name.setLayoutParams(nameParams);
                name.setTextColor(Util.getAccentColor(context));
                layout.addView(name);

                if(group.hasExplanation()) {
                    layout.addView(getExplanationView(group));
                }

                // The row is attached before it is filled; the child order name, explanation,
                // buttons, close comes from the addView order here, not from when the buttons are
                // added.
                LinearLayout buttonContainer = getButtonContainer(context);
                layout.addView(buttonContainer);
                container = buttonContainer;

                // The close caption is added only in text mode, below the button row.
                if(showStrings) {
                    layout.addView(getCloseButton(context));
                }
                addView(layout);
            }

            for(ViewPair pair : group.getViewPairs()) {

                //SHOWSTRINGS allows us to reuse the popout menu for 3 party, just a flip so that we can show text
                if(showStrings) {
                    // getString runs on the header and footer ids whether or not hasHeader or
                    // hasFooter is true, so every pair shown in this mode must carry valid ids for
                    // both, as the three-party mode items do.
                    InCallBigButton button = new InCallBigButton(getContext(),
                            pair.hasHeader(), getContext().getString(pair.getHeaderId()),
                            pair.hasFooter(), getContext().getString(pair.getFooterId()),
                            ContextCompat.getDrawable(getContext(), pair.getDrawableResourceId()),
                            pair.getTintColorResourceId());

                    button.setId(pair.getViewId());
                    button.setOnClickListener(onClickListener);
                    // Tints the button's inner image with the accent color or the pair's tint
                    // color, by the same rule as the other item kinds.
                    setImageViewTint(getContext(), pair, button.getImageView());
                    button.setContentDescription(getContext().getString(pair.getContentDescriptionId()));
                    container.addView(button);
                }
                else {
                    View view;
                    // A labelled item becomes a clickable vertical column with the icon above the
                    // text; the whole column carries the id and the listener, so a tap on either
                    // part counts.
                    if(pair.hasLabel()) {
                        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                        params.gravity = Gravity.CENTER_VERTICAL;

                        view = new LinearLayout(getContext());
                        view.setLayoutParams(params);

                        LinearLayout layout = (LinearLayout) view;
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setId(pair.getViewId());
                        layout.setOnClickListener(onClickListener);
                        // With a weight sum of 5, the icon's weight of 3 and the label's weight of
                        // 2 split leftover height 3:2 in this full-height column; for example, 50
                        // spare pixels give the icon 30 and the label 20.
                        layout.setWeightSum(5);
                        setViewSelectableBackground(layout);

                        AppCompatImageView buttonIcon = new AppCompatImageView(getContext());
                        int padding = (int)context.getResources().getDimension(R.dimen.popout_button_padding);
                        buttonIcon.setPaddingRelative(padding, 0, padding, 0);
                        buttonIcon.setImageDrawable(ContextCompat.getDrawable(context, pair.getDrawableResourceId()));
                        LinearLayout.LayoutParams buttonIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 3);
                        buttonIconParams.gravity = Gravity.CENTER;
                        buttonIcon.setLayoutParams(buttonIconParams);
                        setImageViewTint(context, pair, buttonIcon);

                        LinearLayout.LayoutParams modeLabelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2);
                        int modeLabelMargin = (int) getContext().getResources().getDimension(R.dimen.text_margin);
                        modeLabelParams.setMarginEnd(modeLabelMargin);
                        modeLabelParams.setMarginStart(modeLabelMargin);

                        TextView modeLabel = new TextView(getContext());
                        modeLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                        modeLabel.setTextColor(Util.getAccentColor(context));
                        modeLabel.setText(pair.getLabelId());
                        // COMPLEX_UNIT_PX because getDimension already returns pixels; passing the
                        // value as sp would scale it a second time.
                        modeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mode_label_text_size));
                        modeLabel.setLayoutParams(modeLabelParams);

                        layout.addView(buttonIcon);
                        layout.addView(modeLabel);
                    }
                    else {
                        // An unlabelled item is a bare image button built by getButton, which
                        // already attaches the click listener and the shared params.
                        view = getButton(context, onClickListener, buttonParams);
                        Drawable icon = ContextCompat.getDrawable(context, pair.getDrawableResourceId());
                        ((AppCompatImageButton) view).setImageDrawable(icon);
                        view.setId(pair.getViewId());
                        setImageViewTint(context, pair, (AppCompatImageButton) view);
                        view.setContentDescription(getContext().getString(pair.getContentDescriptionId()));
                    }
                    container.addView(view);
                }
            }
            showDivider = true;
        }
    }

    /**
     * Text-only caption aligned to the end of the group column; no click listener is set on it
     * here.
     */
    private View getCloseButton(Context context) {
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END;

        TextView close = new TextView(context);
        close.setText(R.string.close);
        close.setAllCaps(true);
        close.setLayoutParams(closeParams);
        close.setTextColor(Util.getAccentColor(context));

        return close;
    }

    /**
     * Row showing the group's drawable, tinted to the accent color, beside its explanation text,
     * with the dimen_8 margin on every side.
     */
    private View getExplanationView(ViewPairGroup group) {
        LinearLayout explanationLayout = new LinearLayout(getContext());
        explanationLayout.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams explanationParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        explanationParams.setMargins((int)getContext().getResources().getDimension(R.dimen.dimen_8), (int)getContext().getResources().getDimension(R.dimen.dimen_8), (int)getContext().getResources().getDimension(R.dimen.dimen_8), (int)getContext().getResources().getDimension(R.dimen.dimen_8));
        explanationLayout.setLayoutParams(explanationParams);

        AppCompatImageView explanationIcon = new AppCompatImageView(getContext());
        TextView explanationText = new TextView(getContext());

        explanationIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), group.getDrawableResourceId()));
        explanationIcon.setColorFilter(Util.getAccentColor(getContext()));

        explanationText.setText(group.getExplanationResourceId());

        explanationLayout.addView(explanationIcon);
        explanationLayout.addView(explanationText);

        return explanationLayout;
    }


    /**
     * Accent-colored pairs use the theme accent; any other pair must supply a tint color resource,
     * because ContextCompat.getColor resolves that id directly.
     */
    private void setImageViewTint(Context context, ViewPair pair, ImageView imageView) {
        if(pair.isAccentColor()) {
            imageView.setColorFilter(Util.getAccentColor(context));
        }
        else {
            imageView.setColorFilter(ContextCompat.getColor(context, pair.getTintColorResourceId()));
        }
    }

    /**
     * Padding is set only at the start and end, leaving height to the shared params; the
     * selectable background gives press feedback.
     */
    protected AppCompatImageButton getButton(Context context, OnClickListener onClickListener, LinearLayout.LayoutParams buttonParams) {
        AppCompatImageButton button = new AppCompatImageButton(context);
        int padding = (int)context.getResources().getDimension(R.dimen.popout_button_padding);
        button.setPaddingRelative(padding, 0, padding, 0);
        button.setOnClickListener(onClickListener);
        setViewSelectableBackground(button);
        button.setLayoutParams(buttonParams);
        return button;
    }

    /**
     * HORIZONTAL gives a full-width line divider_width tall; any other value gives a full-height
     * line divider_width wide.
     */
    protected View getDivider(Context context, int orientation) {
        View divider = new View(context);
        float dividerThickness = context.getResources().getDimension(R.dimen.divider_width);
        divider.setLayoutParams(orientation == LinearLayout.HORIZONTAL ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)dividerThickness) : new LayoutParams((int)dividerThickness, ViewGroup.LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(Util.getAccentColor(context));
        return divider;
    }

    protected void setViewSelectableBackground(View button) {
        TypedValue pressedValue = new TypedValue();
        // Resolves the theme attribute to its drawable resource id, so the pressed highlight
        // follows the current theme.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, pressedValue, true);
        button.setBackgroundResource(pressedValue.resourceId);
    }

    /**
     * Horizontal wrap-content row that holds a labelled group's items side by side.
     */
    protected LinearLayout getButtonContainer(Context context) {
        LayoutParams buttonContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setLayoutParams(buttonContainerParams);
        return buttonContainer;
    }
}
