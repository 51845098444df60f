/*
 * Arranges the call-screen action bar as a vertical stack of ActionBarItem children, each paired
 * by its child position with one popout menu (main, mode, camera, telestration, undo, hangup) that
 * the two-argument constructor creates. onMeasure and onLayout give each visible child an equal
 * share of the height, and onLayout also rebuilds actionBarItems, attaches each item's menu and
 * sets some icons. Until that first layout the list is empty, so the update methods either catch
 * IndexOutOfBoundsException or fall back to findViewById. Icons, visibility and arrows come from
 * the live session state in HLGssVideoManager, the theme and the device type.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.device.DeviceType;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class InCallActionBar extends ViewGroup {

    /**
     * Positions are used twice: as child indexes in onLayout and as indexes into actionBarItems
     * elsewhere. The two only agree while every child up to a given position is an ActionBarItem.
     */
    private final int MAIN_MENU_INDEX = 0;
    private final int MODE_MENU_INDEX = 1;
    private final int CAMERA_MENU_INDEX = 2;
    private final int MUTE_BUTTON_INDEX = 3;
    private final int TELESTRATION_MENU_INDEX = 4;
    private final int UNDO_BUTTON_INDEX = 5;
    private final int HANGUP_MENU_INDEX = 6;

    private MainMenu mainMenu;
    private ModeMenu modeMenu;
    private CameraMenu cameraMenu;
    private TelestrationMenu telestrationMenu;
    private UndoMenu undoMenu;
    private HangupMenu hangupMenu;
    /**
     * Rebuilt on every layout pass. It holds only the ActionBarItem children, in child order,
     * including ones that are GONE.
     */
    private List<ActionBarItem> actionBarItems = new ArrayList<>();
    /**
     * Exact width given to every child in onMeasure. onLayout then stretches each child to the
     * full parent width.
     */
    private int itemWidth;

    public InCallActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemWidth = getResources().getDimensionPixelSize(R.dimen.in_call_action_bar_width);
        mainMenu = new MainMenu(context);
        modeMenu = new ModeMenu(context);
        cameraMenu = new CameraMenu(context);
        telestrationMenu = new TelestrationMenu(context);
        undoMenu = new UndoMenu(context);
        hangupMenu = new HangupMenu(context);
    }

    public InCallActionBar(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Hangup and main items get fixed icons here. Mode, camera and telestration icons are set
        // by the update methods, which read actionBarItems.
        int count = getChildCount();
        int parentWidth = r - l;

        actionBarItems.clear();
        int childHeight = 0;
        int i = 0;
        while (i < count) {
            View child = getChildAt(i);

            if (child instanceof ActionBarItem) {
                ActionBarItem actionBarItem = (ActionBarItem) child;
                actionBarItems.add(actionBarItem);
                // Switches on the child index i, not the list position. A child at an index with
                // no case is still added to the list, but gets no menu.
                switch (i) {
                    case MAIN_MENU_INDEX:
                        actionBarItem.setPopoutMenuLayout(mainMenu);
                        actionBarItem.setImageIcon(
                                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_menu_white_48dp)
                        );
                        break;
                    case MODE_MENU_INDEX:
                        actionBarItem.setPopoutMenuLayout(modeMenu);
                        break;
                    case CAMERA_MENU_INDEX:
                        actionBarItem.setPopoutMenuLayout(cameraMenu);
                        break;
                    case TELESTRATION_MENU_INDEX:
                        actionBarItem.setPopoutMenuLayout(telestrationMenu);
                        break;
                    case UNDO_BUTTON_INDEX:
                        actionBarItem.setPopoutMenuLayout(undoMenu);
                        break;
                    case HANGUP_MENU_INDEX:
                        actionBarItem.setPopoutMenuLayout(hangupMenu);
                        actionBarItem.setImageIcon(
                                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_phone_end)
                        );
                        break;
                }
            }

            // Stacks visible children top to bottom using their measured heights. GONE children
            // take no space, but INVISIBLE ones keep their slot.
            if (child.getVisibility() != GONE) {
                child.layout(0, childHeight, parentWidth, childHeight + child.getMeasuredHeight());
                childHeight += child.getMeasuredHeight();
            }

            i++;
        }
        // Runs after the list is rebuilt, because both calls index actionBarItems. Either call may
        // change a child's visibility, and showing or hiding the main item requests another
        // layout.
        updateDisplayMainMenu();
        updateModeMenuIcon();
    }

    /**
     * Returns the position among non-GONE children, counting those before and including the match.
     * For example, with children [A gone, B, C], C's id gives 2 - 1 = 1. An id with no matching
     * child returns 0, the same as the first slot.
     */
    public int getChildLocation(int id) {
        int gone = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == GONE) {
                gone++;
            }
            if (getChildAt(i).getId() == id) {
                return (i - gone);
            }
        }
        return 0;
    }

    public int getModeMenuCenterLocationY()
    {
        // Index 1 is MODE_MENU_INDEX. This throws if it is called before the first layout fills
        // the list.
        return actionBarItems.get(1).getCenterInParent();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Flashlight availability in the main menu depends on the camera id, so the main item's
     * visibility is re-evaluated right away.
     */
    public void setOpenCameraId(int openCameraId) {
        mainMenu.setCurrentCameraId(openCameraId);
        updateDisplayMainMenu();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int visibleChildCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == GONE) {
                visibleChildCount++;
            }
        }
        visibleChildCount = getChildCount() - visibleChildCount;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
        // Each visible child gets exactly heightSize / visible. For example, 700 px with 5 visible
        // children gives 140 px each. A count of 0 is replaced by 1 to avoid dividing by zero.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize / (visibleChildCount == 0 ? 1: visibleChildCount), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        // Takes the spec sizes as given, whatever the spec mode, so the bar always fills what its
        // parent offers.
        setMeasuredDimension(widthSize, heightSize);

    }

    public void removeMainMenu() {
        // make invisible main menu
        if (getChildCount() > 0) {
            View mainMenu = getChildAt(0);
            // GONE rather than INVISIBLE, so measure and layout skip the main item and the other
            // items share its height.
            mainMenu.setVisibility(GONE);
            invalidate();
            requestLayout();
        }
    }

    /**
     * Acts on child 0, the main menu item. It asks for a redraw and a new layout even if the item
     * was already visible.
     */
    public void addMainMenu() {
        if (getChildCount() > 0) {
            View mainMenu = getChildAt(0);
            mainMenu.setVisibility(VISIBLE);
            invalidate();
            requestLayout();
        }
    }

    public void popoutMenu(PopoutMenuViewGroup popoutMenuViewGroup, View anchorView, View.OnClickListener listener,
                           ActionBarState actionBarState) {
        PopoutMenuLayout popoutMenuLayout = null;
        // The loop does not break, so if several items share the anchor's id the last one wins. If
        // none match, open receives a null layout. anchorView must be an ActionBarItem or the cast
        // throws.
        for (int i = 0; i < actionBarItems.size(); i++) {
            if (actionBarItems.get(i).getId() == anchorView.getId()) {
                popoutMenuLayout = actionBarItems.get(i).getPopoutMenuLayout();
            }
        }
        popoutMenuViewGroup.open(getContext(), (ActionBarItem) anchorView, popoutMenuLayout, listener, actionBarState);
    }

    /**
     * Shows the main item only when its menu would have at least one button. Before the first
     * layout the list is empty, so the exception is logged and nothing changes.
     */
    public void updateDisplayMainMenu() {
        try {
            PopoutMenuLayout popoutMenuLayout = actionBarItems.get(MAIN_MENU_INDEX).getPopoutMenuLayout();
            if (popoutMenuLayout.anyButtonsAvailable()) {
                addMainMenu();
            } else {
                removeMainMenu();
            }
        } catch (IndexOutOfBoundsException e) {
            Timber.e(e,"updateDisplayMenu");
        }
    }

    public void updateCameraMenuIcon() {
        ActionBarItem actionBarItem = null;
        try {
            // Before the first layout the list is empty, so the item is looked up by id and its
            // menu is attached here, since onLayout has not done that yet.
            actionBarItem = actionBarItems.get(CAMERA_MENU_INDEX);
        }catch (IndexOutOfBoundsException e){
            actionBarItem =  findViewById(R.id.camera_menu);
            actionBarItem.setPopoutMenuLayout(cameraMenu);
        }

        if(actionBarItem != null)
        {
            HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();

            // Icon priority goes doc sharing, then GHOP photo mode, then frozen video, then live
            // video. Only the first matching state is shown.
            if(HLGssVideoManager.getInstance().isDocSharing()){
                actionBarItem.setImageIcon(
                        ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_doc_share_on)
                );
            }else if(gssVideoManager.isPhotoMode() && gssVideoManager.getGssSessionState().getPhotoMode() == PhotoModes.PHOTO_MODE_GHOP){
                actionBarItem.setImageIcon(
                        ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_ghop_on)
                );
            }else if(gssVideoManager.isFrozen()){
                actionBarItem.setImageIcon(
                        ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_freeze_on)
                );
            }else{
                actionBarItem.setImageIcon(
                        ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_live_video_on)
                );
            }

            // The arrow and clickability follow the camera menu's contents, so a menu with no
            // buttons cannot be opened from this item.
            if (actionBarItem.getPopoutMenuLayout().anyButtonsAvailable()) {
                actionBarItem.showArrow();
                actionBarItem.setClickable(true);
            } else {
                actionBarItem.hideArrow();
                actionBarItem.setClickable(false);
            }
        }


    }

    public void updateModeMenuIcon() {
        try {
            // Helper, receiver and observer set their icon and reset all items to NORMAL focus.
            // FACE_TO_FACE sets only its icon and leaves the focus states unchanged. Any other
            // role leaves the icon as it was.
            switch (HLGssVideoManager.getInstance().getLocalRoleType()) {
                case HELPER:
                    actionBarItems.get(MODE_MENU_INDEX).setImageIcon(
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_on)
                    );
                    unFocusModeMenu();
                    break;
                case RECEIVER:
                    actionBarItems.get(MODE_MENU_INDEX).setImageIcon(
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_on)
                    );
                    unFocusModeMenu();
                    break;
                case OBSERVER:
                    actionBarItems.get(MODE_MENU_INDEX).setImageIcon(
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_observer_on)
                    );
                    unFocusModeMenu();
                    break;
                case FACE_TO_FACE:
                    actionBarItems.get(MODE_MENU_INDEX).setImageIcon(
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_on)
                    );
            }
            // Telestration is hidden in face-to-face mode and on REALWEAR devices. INVISIBLE keeps
            // its slot, so the other items do not move.
            if (HLGssVideoManager.getInstance().getLocalRoleType() != RoleType.FACE_TO_FACE && DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType() != DeviceType.REALWEAR) {
                actionBarItems.get(TELESTRATION_MENU_INDEX).setVisibility(VISIBLE);
            } else {
                actionBarItems.get(TELESTRATION_MENU_INDEX).setVisibility(INVISIBLE);
            }
        } catch (IndexOutOfBoundsException e) {
            Timber.e("updateModeMenuIcon");
        }
    }

    public void updateTelestrationMenuIcon(TelestrationTool tool, TelestrationColor telestrationColor, boolean canDrawTelestration) {
        ActionBarItem telestrationActionbarItem = null;
        try {
            // Same fallback as the camera item: before the first layout, find the item by id and
            // attach its menu.
            telestrationActionbarItem = actionBarItems.get(TELESTRATION_MENU_INDEX);
        }catch (IndexOutOfBoundsException e){
            telestrationActionbarItem = findViewById(R.id.telestration_menu);
            telestrationActionbarItem.setPopoutMenuLayout(telestrationMenu);
        }

        if(telestrationActionbarItem != null)
        {
            Drawable tintedDrawable = null;
            boolean is3d = HLGssVideoManager.getInstance().isArTelestrationEnabled();

            // Picks the 3D or 2D variant per tool. When drawing is allowed, the "on" icon is
            // tinted with the chosen telestration color. Otherwise the "off" icon is tinted with
            // the theme's colorAccent attribute. A tool with no case leaves the drawable null, so
            // the icon ends up cleared.
            switch (tool) {
                case PIN:
                    tintedDrawable = canDrawTelestration ?
                            Util.tintDrawable(getContext(),
                                    is3d ?
                                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_pin_on)
                                            : ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_2d_pin_on),
                                    telestrationColor.getColorResource())
                            : Util.tintDrawable(getContext(),
                                    is3d ?
                                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_pin_off)
                                            : ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_2d_pin_off),
                                    android.R.attr.colorAccent);
                    break;
                case PEN:
                    tintedDrawable = canDrawTelestration ?
                            Util.tintDrawable(getContext(),
                                    is3d ?
                                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_pen_on)
                                            : ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_pen_on),
                                    telestrationColor.getColorResource())
                            : Util.tintDrawable(getContext(),
                                    is3d ?
                                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_pen_off)
                                            : ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_pen_off),
                                    android.R.attr.colorAccent);
                    break;
                case ARROW:
                    tintedDrawable = canDrawTelestration ?
                            Util.tintDrawable(getContext(),
                                    is3d ?
                                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_arrow_on)
                                            : ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_arrow_on),
                                    telestrationColor.getColorResource())
                            : Util.tintDrawable(getContext(),
                                    is3d ?
                                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_arrow_off)
                                            : ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_arrow_off),
                                    android.R.attr.colorAccent);
                    break;
            }
            telestrationActionbarItem.setImageIcon(null);
            telestrationActionbarItem.setImageIcon(tintedDrawable);

            // Same rule as the camera item: the arrow and click come from whether the telestration
            // menu has any buttons.
            if (telestrationActionbarItem.getPopoutMenuLayout().anyButtonsAvailable()) {
                telestrationActionbarItem.showArrow();
                telestrationActionbarItem.setClickable(true);
            } else {
                telestrationActionbarItem.hideArrow();
                telestrationActionbarItem.setClickable(false);
            }
        }
    }

    public void updateUndoMenu(PopoutMenuViewGroup popoutMenuViewGroup) {

        // Needs a populated item list and a popout host. Otherwise it does nothing.
        if(actionBarItems.isEmpty() || popoutMenuViewGroup == null){
            return;
        }

        // Undo is shown only while some telestration exists. When there is none, the open undo
        // popout is closed first so it is not left hanging from a hidden item.
        if (TelestrationManager.getInstance().getTelestrationModel().hasTelestration()) {
            actionBarItems.get(UNDO_BUTTON_INDEX).setVisibility(VISIBLE);
        } else {
            // close undo menu
            popoutMenuViewGroup.closeUndoMenu();
            actionBarItems.get(UNDO_BUTTON_INDEX).setVisibility(INVISIBLE);
        }
    }

    /**
     * Highlights only the mode item and marks every other item NOT_FOCUSSED. unFocusModeMenu
     * reverses this.
     */
    public void focusModeMenu() {
        for (int i = 0; i < actionBarItems.size(); i++) {
            if (i == MODE_MENU_INDEX) {
                actionBarItems.get(i).setFocusState(ActionBarItem.ActionBarItemFocusState.FOCUSSED);
            } else {
                actionBarItems.get(i).setFocusState(ActionBarItem.ActionBarItemFocusState.NOT_FOCUSSED);
            }
        }
    }

    public void unFocusModeMenu() {
        for (ActionBarItem actionBarItem : actionBarItems) {
            actionBarItem.setFocusState(ActionBarItem.ActionBarItemFocusState.NORMAL);
        }
    }
}
