/*
 * Fills a popout menu with camera-control and view-source buttons for the current call.
 * populateMenu walks six feature codes in fixed order, skips those whose gate fails, asks
 * getDrawable for a themed icon (Integer.MIN_VALUE meaning hide), takes the view id from the
 * nested View enum, and files each button under the camera group or the view-source group. Only
 * non-empty groups reach setupMenu. Every rule reads role, camera, schema and sharing state from
 * the HLGssVideoManager singleton at call time, so the menu reflects state when it is populated,
 * and anyButtonsAvailable reapplies the same rules to tell whether there is anything to show.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.hardware.Camera;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.device.DeviceType;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.ViewPair;
import com.renvevex.lime.hlsdk.views.ViewPairGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import java8.util.Optional;

public class CameraMenu extends PopoutMenuLayout {

  /**
   * Feature codes; their order in ALL_MENU_ITEMS sets button order within each group, and the View
   * enum keys view ids on them.
   */
  private static final int TURN_OFF_CAMERA = 0;
  private static final int SWAP_CAMERA = 1;
  private static final int LIVE_VIDEO = 2;
  private static final int DOC_SHARING = 3;
  private static final int GIVE_HELP_ON_PHOTO = 4;
  private static final int FREEZE = 5;

  private static final List<Integer> ALL_MENU_ITEMS = new ArrayList<>(Arrays.asList(
      TURN_OFF_CAMERA,
      SWAP_CAMERA,
      LIVE_VIDEO,
      DOC_SHARING,
      GIVE_HELP_ON_PHOTO,
      FREEZE
  ));

  public CameraMenu(Context context) {
    super(context);
  }

  @Override
  PopoutMenuLayout populateMenu(Context context, android.view.View.OnClickListener listener, ActionBarState state) {
    // Cleared first so repopulating rebuilds the menu instead of appending duplicates.
    removeAllViews();
    HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();

    List<ViewPairGroup> viewGroups = new ArrayList<>();
    ViewPairGroup cameraGroup = new ViewPairGroup(R.string.camera_controls_label);
    ViewPairGroup viewSourceGroup = new ViewPairGroup(R.string.view_source_label);

    // One builder is reused: drawable, view id and content description are overwritten on each
    // pass before build().
    ViewPair.Builder builder = new ViewPair.Builder();
    for (int item : ALL_MENU_ITEMS) {
      if (item == GIVE_HELP_ON_PHOTO && !gssVideoManager.isGhopEnabled() ) {
        continue;
      }
      // Swapping needs at least two cameras and is never offered in the face-to-face role,
      // whatever getDrawable would say.
      if (item == SWAP_CAMERA &&
          (Camera.getNumberOfCameras()<2 || gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE)
      ) {
        continue;
      }

      int resourceId = getDrawable(item, gssVideoManager, gssVideoManager.getLocalRoleType());
      // Integer.MIN_VALUE is getDrawable's signal that the feature is hidden.
      if (resourceId > Integer.MIN_VALUE) {
        builder.setDrawableResourceId(resourceId).setViewId(View.viewIdForFeature(item));
      } else {
        continue;
      }
      // Turn-off and swap go to the camera-controls group; live video, doc sharing, GHoP and
      // freeze go to the view-source group.
      switch (item) {
        case TURN_OFF_CAMERA:
          builder.setContentDescriptionId(R.string.CONTENT_DESCRIPTION_TURN_OFF_CAMERA);
          cameraGroup.addViewPair(builder.build());
          break;
        case SWAP_CAMERA:
          builder.setContentDescriptionId(R.string.CONTENT_DESCRIPTION_SWAP_CAMERA);
          cameraGroup.addViewPair(builder.build());
          break;
        case DOC_SHARING:
          builder.setContentDescriptionId(R.string.CONTENT_DESCRIPTION_DOCUMENT_SHARING);
          viewSourceGroup.addViewPair(builder.build());
          break;
        case GIVE_HELP_ON_PHOTO:
          builder.setContentDescriptionId(R.string.CONTENT_DESCRIPTION_GIVE_HELP_ON_PHOTO);
          viewSourceGroup.addViewPair(builder.build());
          break;
        case LIVE_VIDEO:
          builder.setContentDescriptionId(R.string.CONTENT_DESCRIPTION_LIVE_VIDEO);
          viewSourceGroup.addViewPair(builder.build());
          break;
        case FREEZE:
          builder.setContentDescriptionId(R.string.CONTENT_DESCRIPTION_FREEZE);
          viewSourceGroup.addViewPair(builder.build());
          break;
      }
    }
    // Empty groups are left out so no header appears without buttons.
    if (!cameraGroup.isEmpty()) {
      viewGroups.add(cameraGroup);
    }
    if (!viewSourceGroup.isEmpty()) {
      viewGroups.add(viewSourceGroup);
    }
    setupMenu(context, listener, viewGroups, false);
    return this;
  }

  /**
   * Returns the theme's resource for the feature's icon, or Integer.MIN_VALUE when its gate fails
   * or the code is unknown; the turn-off icon shows whether the local camera is currently on.
   */
  private int getDrawable(int item, HLGssVideoManager gssVideoManager, RoleType roleType) {
    switch (item) {
      case TURN_OFF_CAMERA:
        {
          if (!shouldShowCameraOff()) return Integer.MIN_VALUE;
          if (gssVideoManager.isLocalCameraOn()) {
            return ThemeManager
                .getInstance()
                .getDrawableResourceId(R.drawable.hltheme_ic_camera_front_on);
          } else {
            return ThemeManager
                .getInstance()
                .getDrawableResourceId(R.drawable.hltheme_ic_camera_front_off);
          }
        }
      case SWAP_CAMERA:
        {
          if (!shouldShowSwapCamera(roleType)) return Integer.MIN_VALUE;
          return ThemeManager
              .getInstance()
              .getDrawableResourceId(R.drawable.hltheme_ic_camera_frontback_toggle);
        }
      case LIVE_VIDEO:
        {
          if (!shouldShowLiveVideo()) return Integer.MIN_VALUE;
          return ThemeManager
              .getInstance()
              .getDrawableResourceId(R.drawable.hltheme_ic_live_video_off);
        }
      case DOC_SHARING:
        {
          if (!shouldShowDocSharing()) return Integer.MIN_VALUE;
          return ThemeManager
              .getInstance()
              .getDrawableResourceId(R.drawable.hltheme_ic_doc_share_off);
        }
      case GIVE_HELP_ON_PHOTO:
        {
          if (!shouldShowGHoP(roleType)) return Integer.MIN_VALUE;
          return ThemeManager
              .getInstance()
              .getDrawableResourceId(R.drawable.hltheme_ic_ghop_off);
        }
      case FREEZE:
        {
          // Freeze is hidden for face-to-face even when shouldShowFreeze would allow it.
          if (roleType == RoleType.FACE_TO_FACE ||
            !shouldShowFreeze()
          ) return Integer.MIN_VALUE;
          return ThemeManager
              .getInstance()
              .getDrawableResourceId(R.drawable.hltheme_ic_freeze_off);
        }
    }
    return Integer.MIN_VALUE;
  }

  private boolean isRealwear() {
    return DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType() == DeviceType.REALWEAR;
  }

  // Add the checks for what streams should and should not be shown in the popupMenu
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  private boolean shouldShowCameraOff() {
    return isCameraControlsAvailable();
  }

  /**
   * With schema below 3 a receiver always gets swap, e.g. schema 2 and RECEIVER returns true even
   * if camera controls are unavailable; otherwise it follows isCameraControlsAvailable.
   */
  private boolean shouldShowSwapCamera(RoleType type) {
    if (HLGssVideoManager.getInstance().getSchema() < 3 &&
        type == RoleType.RECEIVER) {
      return true;
    }
    return isCameraControlsAvailable();
  }

  private boolean isCameraControlsAvailable() {
    return HLGssVideoManager.getInstance().isCameraControlsAvailable();
  }


  // Add the checks for what streams should and should not be shown in the popupMenu
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean shouldShowLiveVideo() {
    HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
    RoleType roleType = gssVideoManager.getLocalRoleType();
    // Only helpers and receivers see live video, and only while doc sharing, freeze or photo mode
    // is active.
    return (roleType == RoleType.HELPER || roleType == RoleType.RECEIVER) &&
        (gssVideoManager.isDocSharing() || gssVideoManager.isFrozen() || gssVideoManager
            .isPhotoMode());
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean shouldShowDocSharing() {
    HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
    // All four must hold: not face-to-face, doc sharing enabled, not a RealWear device, and not an
    // observer.
    return gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE &&
        gssVideoManager.isDocSharingEnabled() &&
        DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType() != DeviceType.REALWEAR &&
        gssVideoManager.getLocalRoleType()!=RoleType.OBSERVER;
  }

  // Add the checks for what streams should and should not be shown in the popupMenu
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  private boolean shouldShowGHoP(RoleType type) {
    // Observers and face-to-face participants always get false; everyone else follows
    // isGhopEnabled.
    return type != RoleType.OBSERVER && type != RoleType.FACE_TO_FACE
        ? HLGssVideoManager.getInstance().isGhopEnabled()
        : false;
  }

  // Add the checks for what streams should and should not be shown in the popupMenu
  // Don't allow freeze/unfreeze if the receiver is not actively sharing camera.
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  private boolean shouldShowFreeze() {
    // Checks run in order and the first match decides: doc sharing, observer, photo mode and a
    // receiver with its camera off each block freeze.
    HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
    if (videoManager.isDocSharing()) {
      //Can not freeze/unfreeze while docsharing is active
      return false;
    } else if (videoManager.getLocalRoleType() == RoleType.OBSERVER) {
      return false;
    } else if (videoManager.isPhotoMode()) {
      return false;
    } else if (videoManager.getLocalRoleType() == RoleType.RECEIVER &&
        !videoManager.isLocalCameraOn()) {
      //no point in freezing logged in user if camera is off
      return false;
    //ReceiverId is not the local participantId
    } else if (!Objects.equals(videoManager.getReceiverId(), videoManager.getLocalParticipant().getParticipantId())) {
      // When the receiver is a remote participant, freeze is offered only while that participant's
      // camera is on; a local receiver with its camera on falls to the final true.
      return  videoManager.isParticipantCameraOn(videoManager.getReceiverId()) ? true : false;
    } else {
      return true;
    }
  }


  /**
   * Mirrors populateMenu's gates, including the face-to-face exclusion for freeze and the
   * two-camera rule for swap, so the result matches whether populateMenu would add any button.
   */
  @Override
  boolean anyButtonsAvailable() {
    HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
    return shouldShowCameraOff()
        || (gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE && shouldShowFreeze())
        || shouldShowGHoP(gssVideoManager.getLocalRoleType())
        || (Camera.getNumberOfCameras() >= 2
            && gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE
            && shouldShowSwapCamera(gssVideoManager.getLocalRoleType()))
        || shouldShowDocSharing()
        || shouldShowLiveVideo();
  }

  /**
   * Each constant generates its view id once, when the enum is initialized, so ids stay fixed
   * within a process and are unique among generated ids.
   */
  public enum View {
    VIEW_LIVE_VIDEO(LIVE_VIDEO),
    VIEW_DOC_SHARING(DOC_SHARING),
    VIEW_SWAP(SWAP_CAMERA),
    VIEW_DISABLE(TURN_OFF_CAMERA),
    VIEW_FREEZE(FREEZE),
    VIEW_GHOP(GIVE_HELP_ON_PHOTO);

    final int viewId;
    final int associatedFeature;

    View(int associatedFeature) {
      this.associatedFeature = associatedFeature;
      this.viewId = android.view.View.generateViewId();
    }

    /**
     * Maps a clicked view's id back to its feature, or empty for ids not from this enum.
     */
    public static Optional<View> valueOf(int id) {
      for (View view : View.values()) {
        if (view.viewId == id) return Optional.of(view);
      }
      return Optional.empty();
    }

    /**
     * Returns -1 for a code with no constant; each of the six feature codes has one.
     */
    static int viewIdForFeature(int feature) {
      for (View view : View.values()) {
        if (view.associatedFeature == feature) return view.viewId;
      }
      return -1;
    }
  }
}
