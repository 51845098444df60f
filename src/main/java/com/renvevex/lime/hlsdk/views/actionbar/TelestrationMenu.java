/*
 * Builds the telestration popout as two labeled button groups: four color donuts, with the current
 * color drawn filled, and the pin, arrow and pen tools, with the current tool drawn in its
 * selected variant when telestration is enabled. Each button's id comes from the MenuView enum,
 * and a click listener can map it back with MenuView.valueOf(int). populateMenu clears and
 * rebuilds the whole layout from ActionBarState on each call. The drawable choice reads AR
 * telestration from the HLGssVideoManager singleton, and the button set reads its schema.
 * anyButtonsAvailable reports whether the menu has anything usable under the current document
 * sharing state.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;
import com.renvevex.lime.hlsdk.views.ViewPair;
import com.renvevex.lime.hlsdk.views.ViewPairGroup;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public class TelestrationMenu extends PopoutMenuLayout {

    /**
     * Entry i here, in colorDrawables and in colorDescriptions describes the same color button, so
     * the first four must stay in BLUE, GREEN, YELLOW, RED order. The tool entries follow, but the
     * tool buttons take their ids straight from MenuView.
     */
    private static final int[] viewIds = new int[] {
        MenuView.BLUE.viewId,
        MenuView.GREEN.viewId,
        MenuView.YELLOW.viewId,
        MenuView.RED.viewId,
        MenuView.PIN.viewId,
        MenuView.ARROW.viewId,
        MenuView.PEN.viewId};

    public TelestrationMenu(Context context) {
        super(context);
    }

    @Override
    PopoutMenuLayout populateMenu(
            Context context,
            View.OnClickListener listener,
            ActionBarState state) {

        // Clearing first means a repeated call starts from an empty layout instead of adding to
        // the buttons of an earlier call.
        this.removeAllViews();
        this.setBackground(
                ContextCompat.getDrawable(context, R.drawable.action_bar_popout_background));

        // These layout params are never applied.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        // Tint color per button, in the same index order as viewIds and colorDescriptions.
        int colorDrawables[] = {
                TelestrationColor.BLUE.getColorResource(),
                TelestrationColor.GREEN.getColorResource(),
                TelestrationColor.YELLOW.getColorResource(),
                TelestrationColor.RED.getColorResource()};

        int[] colorDescriptions = {R.string.CONTENT_DESCRIPTION_BLUE, R.string.CONTENT_DESCRIPTION_GREEN,
                R.string.CONTENT_DESCRIPTION_YELLOW, R.string.CONTENT_DESCRIPTION_RED};
        List<ViewPairGroup> groups = new ArrayList<>();

        // Colors group
        ViewPairGroup colorsGroup = new ViewPairGroup(R.string.telestration_colors_label);
        ViewPair.Builder builder = new ViewPair.Builder();

        int contentDescription = -1;
        int drawableResourceId;
        // Every color starts from the outlined donut, and only the index that matches the current
        // color is switched to the filled drawable. Example: with GREEN current, i == 1 gets the
        // filled donut while indices 0, 2 and 3 stay outlined.
        for (int i = 0; i < colorDrawables.length; i++) {
            drawableResourceId =
                    ThemeManager.getInstance()
                            .getDrawableResourceId(R.drawable.hltheme_ic_color_donut);

            // A null current color throws NullPointerException here. A color with no case leaves
            // every donut outlined.
            switch (state.getCurrentTelestrationColor()) {
                case BLUE:
                    contentDescription = R.string.CONTENT_DESCRIPTION_BLUE;
                    if (i == 0) {
                        drawableResourceId =
                                ThemeManager.getInstance()
                                        .getDrawableResourceId(
                                                R.drawable.hltheme_ic_color_donut_filled);
                    }
                    break;
                case GREEN:
                    contentDescription = R.string.CONTENT_DESCRIPTION_GREEN;
                    if (i == 1) {
                        drawableResourceId =
                                ThemeManager.getInstance()
                                        .getDrawableResourceId(
                                                R.drawable.hltheme_ic_color_donut_filled);
                    }
                    break;
                case YELLOW:
                    contentDescription = R.string.CONTENT_DESCRIPTION_YELLOW;
                    if (i == 2) {
                        drawableResourceId =
                                ThemeManager.getInstance()
                                        .getDrawableResourceId(
                                                R.drawable.hltheme_ic_color_donut_filled);
                    }
                    break;
                case RED:
                    contentDescription = R.string.CONTENT_DESCRIPTION_RED;
                    if (i == 3) {
                        drawableResourceId =
                                ThemeManager.getInstance()
                                        .getDrawableResourceId(
                                                R.drawable.hltheme_ic_color_donut_filled);
                    }
                    break;
            }

            // All four builder fields are set on each pass, so nothing leaks from one color button
            // to the next through the shared builder. Each button is described by its own color.
            builder.setViewId(viewIds[i])
                    .setDrawableResourceId(drawableResourceId)
                    .setContentDescriptionId(colorDescriptions[i])
                    .setTintColorResourceId(colorDrawables[i]);
            colorsGroup.addViewPair(builder.build());
        }

        // Tools group
        ViewPairGroup toolsGroup = new ViewPairGroup(R.string.telestration_tools_label);
        // A fresh builder keeps the tint set for the last color button from carrying into the tool
        // buttons, because addViewPairToPopout never sets a tint.
        builder = new ViewPair.Builder();
        // When telestration is enabled, the current tool is passed along so its button gets the
        // selected drawable. The pin comes first and only if shouldShowPin allows it, followed by
        // the arrow and then the pen.
        if (state.isTelestrationEnabled()) {
            if (shouldShowPin()) {
                addViewPairToPopout(
                        toolsGroup,
                        builder,
                        getTelestrationToolDrawable(
                                TelestrationTool.PIN, state.getCurrentTelestrationTool()),
                        MenuView.PIN,
                        R.string.CONTENT_DESCRIPTION_2D_PIN);
            }

            addViewPairToPopout(
                    toolsGroup,
                    builder,
                    getTelestrationToolDrawable(
                            TelestrationTool.ARROW, state.getCurrentTelestrationTool()),
                    MenuView.ARROW,
                    R.string.CONTENT_DESCRIPTION_ARROW);

            addViewPairToPopout(
                    toolsGroup,
                    builder,
                    getTelestrationToolDrawable(
                            TelestrationTool.PEN, state.getCurrentTelestrationTool()),
                    MenuView.PEN,
                    R.string.CONTENT_DESCRIPTION_PEN);
        } else {
            // With telestration off, null is passed as the current tool, so no comparison matches
            // and every tool button gets its blank drawable. The button order and the pin rule are
            // the same as in the enabled branch.
            if (shouldShowPin()) {
                addViewPairToPopout(
                        toolsGroup,
                        builder,
                        getTelestrationToolDrawable(TelestrationTool.PIN, null),
                        MenuView.PIN,
                        R.string.CONTENT_DESCRIPTION_2D_PIN);
            }

            addViewPairToPopout(
                    toolsGroup,
                    builder,
                    getTelestrationToolDrawable(TelestrationTool.ARROW, null),
                    MenuView.ARROW,
                    R.string.CONTENT_DESCRIPTION_ARROW);

            addViewPairToPopout(
                    toolsGroup,
                    builder,
                    getTelestrationToolDrawable(TelestrationTool.PEN, null),
                    MenuView.PEN,
                    R.string.CONTENT_DESCRIPTION_PEN);
        }

        // The groups are handed to setupMenu colors first, then tools.
        groups.add(colorsGroup);
        groups.add(toolsGroup);
        setupMenu(context, listener, groups, false);

        return this;
    }

    /**
     * Only the id, drawable and content description are set on the shared builder before building.
     * Any other field keeps whatever the builder already held.
     */
    private void addViewPairToPopout(
            ViewPairGroup viewPairGroup,
            ViewPair.Builder builder,
            int drawableResourceId,
            @NonNull MenuView menuView,
            int contentDescriptionId) {
        builder.setViewId(menuView.viewId)
                .setDrawableResourceId(drawableResourceId)
                .setContentDescriptionId(contentDescriptionId);
        viewPairGroup.addViewPair(builder.build());
    }

    /**
     * Picks the themed drawable for a tool. With AR telestration on, the 3d pin, pen and arrow
     * drawables are used; otherwise the 2d pin or the plain pen and arrow. Within each set, the
     * "_off" drawable marks the tool equal to currentTelestrationTool and "_blank" marks the rest.
     * Example: tool ARROW, current ARROW and AR off gives hltheme_ic_telestration_arrow_off. A
     * null current tool always yields blank, a tool with no case returns 0, and a null tool throws
     * NullPointerException at the switch.
     */
    private int getTelestrationToolDrawable(
            TelestrationTool tool, TelestrationTool currentTelestrationTool) {
        int drawableResourceId = 0;
        switch (tool) {
            case PIN:
                drawableResourceId =
                        HLGssVideoManager.getInstance().isArTelestrationEnabled()
                                ? currentTelestrationTool == tool
                                ? ThemeManager.getInstance()
                                .getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_pin_off)
                                : ThemeManager.getInstance()
                                .getDrawableResourceId(
                                        R.drawable.hltheme_ic_telestration_3d_pin_blank)
                                : currentTelestrationTool == tool
                                ? ThemeManager.getInstance()
                                .getDrawableResourceId(R.drawable.hltheme_ic_telestration_2d_pin_off)
                                : ThemeManager.getInstance()
                                .getDrawableResourceId(
                                        R.drawable.hltheme_ic_telestration_2d_pin_blank);
                break;
            case PEN:
                drawableResourceId =
                    HLGssVideoManager.getInstance().isArTelestrationEnabled()
                        ? currentTelestrationTool == tool
                            ? ThemeManager.getInstance()
                                    .getDrawableResourceId(
                                            R.drawable.hltheme_ic_telestration_3d_pen_off)
                                    : ThemeManager.getInstance()
                                            .getDrawableResourceId(
                                                    R.drawable.hltheme_ic_telestration_3d_pen_blank)
                        : currentTelestrationTool == tool
                            ? ThemeManager.getInstance()
                                    .getDrawableResourceId(
                                            R.drawable.hltheme_ic_telestration_pen_off)
                                    : ThemeManager.getInstance()
                                            .getDrawableResourceId(
                                                    R.drawable.hltheme_ic_telestration_pen_blank);
                break;
            case ARROW:
                drawableResourceId =
                        HLGssVideoManager.getInstance().isArTelestrationEnabled()
                                ? currentTelestrationTool == tool
                                ? ThemeManager.getInstance()
                                .getDrawableResourceId(
                                        R.drawable.hltheme_ic_telestration_3d_arrow_off)
                                : ThemeManager.getInstance()
                                .getDrawableResourceId(
                                        R.drawable.hltheme_ic_telestration_3d_arrow_blank)
                                : currentTelestrationTool == tool
                                ? ThemeManager.getInstance()
                                .getDrawableResourceId(R.drawable.hltheme_ic_telestration_arrow_off)
                                : ThemeManager.getInstance()
                                .getDrawableResourceId(
                                        R.drawable.hltheme_ic_telestration_arrow_blank);
                break;
        }
        return drawableResourceId;
    }

    /**
     * Returns false only when document sharing is active, the local user is not the presenter and
     * the sharing mode is NAVIGATION_MODE. If any one of these fails, the menu stays available.
     * Example: a non-presenter during sharing in any other mode still gets true.
     */
    @Override
    boolean anyButtonsAvailable() {
        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        return !videoManager.isDocSharing()
                || videoManager.isCurrentUserDocSharingPresenter()
                || videoManager.getDocSharingMode() != DocSharingModes.NAVIGATION_MODE;
    }

    /**
     * The pin tool is offered only when the video manager's schema value is 8 or higher. Both
     * branches of populateMenu check this before adding the pin.
     */
    private boolean shouldShowPin() {
        return HLGssVideoManager.getInstance().getSchema() >= 8;
    }

    /** Menu buttons, each with a generated view id. */
    public enum MenuView {
        BLUE,
        GREEN,
        YELLOW,
        RED,
        PIN,
        ARROW,
        PEN;

        @IdRes
        final int viewId;

        /**
         * Each constant calls View.generateViewId once when the enum is initialized. The ids are
         * therefore unique within the process but known only at runtime, so they can't be used in
         * layout XML or as switch case labels.
         */
        MenuView() {
            viewId = View.generateViewId();
        }

        /**
         * Overloads the generated valueOf(String) to map a clicked view's id back to its button by
         * scanning all seven constants. Any id not generated here gives an empty Optional.
         */
        public static Optional<MenuView> valueOf(int viewId) {
            for (MenuView view : values()) {
                if (view.viewId == viewId) {
                    return Optional.of(view);
                }
            }
            return Optional.empty();
        }
    }
}
