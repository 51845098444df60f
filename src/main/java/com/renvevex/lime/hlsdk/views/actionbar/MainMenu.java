/*
 * Builds the main popout menu from up to three optional buttons: video stats (settings), invite
 * and flashlight. Each button appears only when its own condition holds. populateMenu clears and
 * rebuilds the menu each time, and anyButtonsAvailable checks the same three conditions so the
 * action bar can hide the main item when the menu would be empty. The camera id set from outside
 * decides whether the flashlight button can appear.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.ViewPair;
import com.renvevex.lime.hlsdk.views.ViewPairGroup;

import java.util.Collections;

import java8.util.Optional;

public class MainMenu extends PopoutMenuLayout {
    /**
     * Starts as the front camera, so the flashlight button stays hidden until setCurrentCameraId
     * reports the back camera.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public enum MainMenuView{
        FLASHLIGHT, INVITE, SETTINGS;

        final int viewId;

        MainMenuView() {
            // Ids are generated once, when the enum is first used, so they stay fixed for the
            // process and do not clash with other generated view ids.
            viewId = View.generateViewId();
        }

        /**
         * Overloads the built-in valueOf(String). It returns an empty Optional when no constant
         * has the given id.
         */
        public static Optional<MainMenuView> valueOf(int viewId) {
            MainMenuView retVal = null;

            for (MainMenuView mainMenuView : values()) {
                if (mainMenuView.viewId == viewId) {
                    retVal = mainMenuView;
                    break;
                }
            }

            return Optional.ofNullable(retVal);
        }
    }

    public MainMenu(Context context) {
        super(context);
    }

    public void setCurrentCameraId(int cameraId) {
        this.currentCameraId = cameraId;
    }

    @Override
    PopoutMenuLayout populateMenu(Context context,
                                  View.OnClickListener onClickListener, ActionBarState actionBarState) {

        removeAllViews();
        ViewPairGroup viewPairGroup = new ViewPairGroup(R.string.options_label);
        // One builder is reused, but each branch sets the id, drawable and description again, so
        // no values carry over between buttons. Button order is settings, invite, then flashlight.
        ViewPair.Builder builder = new ViewPair.Builder();

        if (shouldShowSettings()) {
            builder.setViewId(MainMenuView.SETTINGS.viewId)
                    .setDrawableResourceId(actionBarState.isShowingDebugStats() ?
                    ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_debug_stats_on) :
                        ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_debug_stats_off))
                    .setContentDescriptionId(R.string.video_stats);

            viewPairGroup.addViewPair(builder.build());
        }

        if (shouldShow3pcInvite()) {
            builder.setViewId(MainMenuView.INVITE.viewId)
                    .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_invite))
                    .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_INVITE);

            viewPairGroup.addViewPair(builder.build());
        }

        if (shouldShowFlashlight(context)) {
            builder.setViewId(MainMenuView.FLASHLIGHT.viewId)
                    .setDrawableResourceId(actionBarState.isTorched() ?
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_torch_on) :
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_torch_off))
                    .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_TORCH);

            viewPairGroup.addViewPair(builder.build());
        }

        setupMenu(context, onClickListener, Collections.singletonList(viewPairGroup), false);

        return this;
    }

    /**
     * The context argument is ignored. The result is the same as anyButtonsAvailable.
     */
    public boolean shouldShowMainMenu(Context context) {
        return anyButtonsAvailable();
    }

    public boolean shouldShowSettings() {
        // Reads the "debug_mode" key from the default shared preferences. It is false when the key
        // is not set.
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("debug_mode", false);
    }

    public boolean shouldShow3pcInvite() {
        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        // Invite is offered only with fewer than two remote participants, meaning 0 or 1.
        return videoManager.canInvite() && videoManager.getRemoteParticipants().size() < 2;
    }

    public boolean shouldShowFlashlight(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && HLGssVideoManager.getInstance().getLocalRoleType() != RoleType.OBSERVER && currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    boolean anyButtonsAvailable() {
        // Uses the view's own context for the flashlight check, while populateMenu uses the
        // context it is passed.
        return shouldShow3pcInvite() || shouldShowFlashlight(getContext()) || shouldShowSettings();
    }

}
