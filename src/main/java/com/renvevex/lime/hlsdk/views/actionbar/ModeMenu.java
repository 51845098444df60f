/*
 * Builds the mode-switching popout for the action bar, picking its mode items from the local
 * participant's role. Each mode item gets its view id from the nested enum, so a click listener
 * can map the tapped view's id back to a mode through valueOf(int). populateMenu clears the layout
 * and fills a single labelled group with one item per offered mode. It then hands that group to
 * the inherited setupMenu, which builds the views, and returns this so the caller can attach the
 * filled layout.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.ViewPair;
import com.renvevex.lime.hlsdk.views.ViewPairGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;

public class ModeMenu extends PopoutMenuLayout {
    /**
     * The nested enum shadows android.view.View inside this class, which is why the Android type
     * is written fully qualified below.
     */
    public enum View {
        FACE_TO_FACE,
        GIVE_HELP,
        RECEIVE_HELP,
        OBSERVE;

        /**
         * Set from View.generateViewId when the enum class initializes, so each constant gets a
         * distinct id that stays fixed for the life of the process and doesn't collide with other
         * generated ids.
         */
        final int viewId;

        View() {
            this.viewId = android.view.View.generateViewId();
        }

        public int getViewId() {
            return viewId;
        }

        /**
         * Overloads the built-in valueOf(String); a linear scan over the constants returns the
         * mode whose id matches, or an empty Optional for any other id, such as a click on a view
         * that is not a mode item.
         */
        public static Optional<View> valueOf(int viewId) {
            for (View view : values()) {
                if (view.getViewId() == viewId) {
                    return Optional.of(view);
                }
            }
            return Optional.empty();
        }
    }

    public ModeMenu(Context context) {
        super(context);
    }

    @Override
    PopoutMenuLayout populateMenu(Context context, android.view.View.OnClickListener onClickListener, ActionBarState actionBarState) {
        // Clears items left from a previous opening, so reopening rebuilds the menu rather than
        // appending to it; a role with no case below leaves the layout empty.
        removeAllViews();
        List<ViewPairGroup> groups = new ArrayList<>();
        ViewPairGroup group = new ViewPairGroup(R.string.mode_menu_label);
        // One builder serves every item in a case, so the setters called before each build
        // overwrite the values the previous item used.
        ViewPair.Builder builder = new ViewPair.Builder();
        // The role read here decides which mode items appear; every branch puts them in the one
        // group created above and passes showStrings false, except the three-party case.
        switch (HLGssVideoManager.getInstance().getLocalRoleType()) {
            case RECEIVER:
                builder.setViewId(View.FACE_TO_FACE.getViewId())
                        .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_off))
                        .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_FACE_TO_FACE)
                        .setLabelId(R.string.FACE_TO_FACE);
                group.addViewPair(builder.build());

                builder.setViewId(View.GIVE_HELP.getViewId())
                        .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off))
                        .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_GIVE_HELP)
                        .setLabelId(R.string.GIVE_HELP);
                group.addViewPair(builder.build());

                setupMenu(context, onClickListener, Collections.singletonList(group), false);
                break;
            case HELPER:
                builder.setViewId(View.FACE_TO_FACE.getViewId())
                        .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_off))
                        .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_FACE_TO_FACE)
                        .setLabelId(R.string.FACE_TO_FACE);
                group.addViewPair(builder.build());

                builder.setViewId(View.RECEIVE_HELP.getViewId())
                        .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off))
                        .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_RECEIVE_HELP)
                        .setLabelId(R.string.RECEIVE_HELP);
                group.addViewPair(builder.build());

                setupMenu(context, onClickListener, Collections.singletonList(group), false);
                break;
            case OBSERVER:
                //Only show f2f, give and receive help
                builder.setViewId(View.FACE_TO_FACE.getViewId())
                        .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_off))
                        .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_FACE_TO_FACE)
                        .setLabelId(R.string.FACE_TO_FACE);
                group.addViewPair(builder.build());

                builder.setViewId(View.GIVE_HELP.getViewId())
                        .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off))
                        .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_GIVE_HELP)
                        .setLabelId(R.string.GIVE_HELP);
                group.addViewPair(builder.build());

                builder.setViewId(View.RECEIVE_HELP.getViewId())
                        .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off))
                        .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_RECEIVE_HELP)
                        .setLabelId(R.string.RECEIVE_HELP);
                group.addViewPair(builder.build());

                setupMenu(context, onClickListener, Collections.singletonList(group), false);
                break;
            case FACE_TO_FACE:
                // More than one remote participant means a three-party call: the group gets an
                // explanation row with the face-to-face icon, and each item carries a header and
                // footer, which setupMenu only renders when showStrings is true.
                if(HLGssVideoManager.getInstance().getRemoteParticipants().size() > 1) {
                    group.setExplanationResourceId(R.string.three_party_mode_selection_explanation);
                    group.setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_on));

                    builder.setViewId(View.GIVE_HELP.getViewId())
                            .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off))
                            .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_GIVE_HELP)
                            .setLabelId(R.string.GIVE_HELP)
                            .setHeaderId(R.string.i_will_give_help)
                            .setFooterId(R.string.tap_to_give_help);
                    group.addViewPair(builder.build());

                    builder.setViewId(View.RECEIVE_HELP.getViewId())
                            .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off))
                            .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_RECEIVE_HELP)
                            .setLabelId(R.string.RECEIVE_HELP)
                            .setHeaderId(R.string.i_need_help)
                            .setFooterId(R.string.tap_to_receive_help);
                    group.addViewPair(builder.build());

                    builder.setViewId(View.OBSERVE.getViewId())
                            .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_observer_off))
                            .setContentDescriptionId(R.string.OBSERVE)
                            .setLabelId(R.string.OBSERVE)
                            .setHeaderId(R.string.i_will_observe)
                            .setFooterId(R.string.tap_to_observe);
                    group.addViewPair(builder.build());
                    // With showStrings true, setupMenu builds big text buttons and adds a close
                    // caption instead of icon-and-label items.
                    setupMenu(context, onClickListener, Collections.singletonList(group), true);
                }
                else {
                    // With one remote participant or none, only the two help modes are offered, as
                    // plain labelled icons.
                    builder.setViewId(View.GIVE_HELP.getViewId())
                            .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off))
                            .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_GIVE_HELP)
                            .setLabelId(R.string.GIVE_HELP);
                    group.addViewPair(builder.build());

                    builder.setViewId(View.RECEIVE_HELP.getViewId())
                            .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off))
                            .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_RECEIVE_HELP)
                            .setLabelId(R.string.RECEIVE_HELP);
                    group.addViewPair(builder.build());
                    setupMenu(context, onClickListener, Collections.singletonList(group), false);
                }
                break;
        }
        // Returned so the opener can store and position this same instance.
        return this;
     }

    @Override
    boolean anyButtonsAvailable() {
        return true;
    }
}
