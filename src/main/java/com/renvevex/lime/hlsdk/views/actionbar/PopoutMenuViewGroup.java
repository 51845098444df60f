/*
 * Overlay that shows one popout menu at a time beside the action bar item that opened it, usually
 * with an arrow between them. open fills the given PopoutMenuLayout through populateMenu, places
 * it left of the arrow and centres both vertically on the item; close fades the overlay out and
 * then removes every child. openedView ties these together: it records which item owns the current
 * menu, lets a second tap on the same item act as a toggle, and keeps that item's own arrow hidden
 * while its menu is up. A listener hears when the mode menu opens and when a close or another menu
 * replaces it.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.AnimUtils;

public class PopoutMenuViewGroup extends RelativeLayout {
    /**
     * Ids are generated per instance; ARROW_ID anchors the menu's LEFT_OF rule to the arrow.
     */
    private final int ARROW_ID = generateViewId();
    private final int POPOUT_ID = generateViewId();

    /**
     * The item whose menu is showing, or null when no menu is open.
     */
    private ActionBarItem openedView;
    private PopoutMenuLayout menuLayout;
    private AppCompatImageView arrow;

    private PopoutMenuListener popoutMenuListener;

    public PopoutMenuViewGroup(Context context) {
        super(context);
        // A tap on the overlay that no clickable child handles closes the menu.
        setOnClickListener(connectedView -> close());
    }

    public PopoutMenuViewGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(connectedView -> close());
    }

    public PopoutMenuViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(connectedView -> close());
    }

    public void setPopoutMenuListener(PopoutMenuListener popoutMenuListener) {
        this.popoutMenuListener = popoutMenuListener;
    }

    public void open(Context context, ActionBarItem itemToOpenFrom, PopoutMenuLayout menuLayout, OnClickListener OnClickListener, ActionBarState actionBarState) {
        // Tapping the owning item again closes its menu; tapping another item removes the old menu
        // and arrow without a fade and shows the old item's arrow again.
        if(openedView != null) {
            if(openedView == itemToOpenFrom) {
                close();
                return;
            }
            else {
                openedView.showArrow();
                removeView(this.menuLayout);
                removeView(arrow);
            }
        }
        // Stops any fade still running on the overlay before new views are added.
        animate().cancel();

        openedView = itemToOpenFrom;
        openedView.hideArrow();

        // Height only feeds vertical centring, since the menu itself wraps its content; each of
        // the listed menus replaces it with the fixed hangup_menu_max_height.
        int height = (int)Math.min(itemToOpenFrom.getHeight(), context.getResources().getDimension(R.dimen.popout_menu_max_height));
        this.menuLayout = menuLayout.populateMenu(context, OnClickListener, actionBarState);
        if(itemToOpenFrom.getId() == R.id.main_menu) {
            height = (int) context.getResources().getDimension(R.dimen.hangup_menu_max_height);
        }
        else if(itemToOpenFrom.getId() == R.id.mode_menu) {
            height = (int) context.getResources().getDimension(R.dimen.hangup_menu_max_height);
            if(popoutMenuListener != null)
                popoutMenuListener.onModeMenuOpened();
        }
        else if(itemToOpenFrom.getId() == R.id.camera_menu) {
            height = (int) context.getResources().getDimension(R.dimen.hangup_menu_max_height);
        }
        else if(itemToOpenFrom.getId() == R.id.telestration_menu) {
            height = (int) context.getResources().getDimension(R.dimen.hangup_menu_max_height);
        }
        else if(itemToOpenFrom.getId() == R.id.hangup_menu) {
            height = (int) context.getResources().getDimension(R.dimen.hangup_menu_max_height);
        }

        this.menuLayout.setId(POPOUT_ID);
        RelativeLayout.LayoutParams paramsMenuLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The undo menu gets no arrow; it is pinned to the end with a margin equal to the arrow
        // width, so it sits where a menu with an arrow would.
        if(itemToOpenFrom.getId() != R.id.telestration_undo) {
            addArrow(context, itemToOpenFrom);
            paramsMenuLayout.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
        }
        else {
            paramsMenuLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
            paramsMenuLayout.setMarginEnd((int) getResources().getDimension(R.dimen.popout_arrow_width));
        }
        this.menuLayout.setLayoutParams(paramsMenuLayout);
        this.menuLayout.setY(getYForCentering(height, itemToOpenFrom));
        addView(this.menuLayout);

        // Fades in only when the overlay is hidden, so switching between menus doesn't replay the
        // fade.
        if (!isShown()) {
            AnimUtils.fadeIn(this, 120);
        }
        // Opening any other menu reports the mode menu as closed, since this overlay shows one
        // menu at a time.
        if(itemToOpenFrom.getId() != R.id.mode_menu && popoutMenuListener != null)
            popoutMenuListener.onModeMenuClosed();
    }

    public void close() {
        // Children are removed only after the 120 ms fade ends or is cancelled, but openedView is
        // cleared at once below, so a reopen during the fade sees no open menu.
        AnimUtils.fadeOut(this, 0L, 120, new AnimUtils.AnimationCallback() {
            @Override
            public void onAnimationEnd(View view) {
                ((RelativeLayout) view).removeAllViews();
            }

            @Override
            public void onAnimationCancel(View view) {
                ((RelativeLayout) view).removeAllViews();
            }
        });
        if (openedView != null) {
            openedView.showArrow();
        }
        openedView = null;
        if(popoutMenuListener != null)
            popoutMenuListener.onModeMenuClosed();
    }

    public boolean isUndoMenuOpen() {
        return openedView != null && openedView.getId() == R.id.telestration_undo;
    }

    /**
     * Each of these does nothing unless its item owns the open menu.
     */
    public void closeUndoMenu() {
        if(openedView != null && openedView.getId() == R.id.telestration_undo) {
            close();
        }
    }

    public void closeCameraMenu() {
        if(openedView != null && openedView.getId() == R.id.camera_menu) {
            close();
        }
    }

    private void addArrow(Context context, View connectedView) {
        arrow = new AppCompatImageView(context);
        arrow.setId(ARROW_ID);

        float arrowWidth = context.getResources().getDimension(R.dimen.popout_arrow_width);
        RelativeLayout.LayoutParams paramsArrow = new LayoutParams((int)arrowWidth, (int)arrowWidth);
        paramsArrow.addRule(RelativeLayout.ALIGN_PARENT_END);
        arrow.setLayoutParams(paramsArrow);

        arrow.setImageResource(R.drawable.ic_right_arrow);
        arrow.setColorFilter(ContextCompat.getColor(context, R.color.popout_background_color));
        // The arrow is square, so its own width serves as the height to centre.
        arrow.setY(getYForCentering((int)arrowWidth, (ActionBarItem) connectedView));
        addView(arrow);
    }

    /**
     * Centres a block of the given height on the item: a centre of 300 and a height of 200 give
     * 200. If the block's bottom passes the parent's height, say 350, it moves up by the overflow
     * plus 4, so 200 - 54 = 146, and it never goes above 0.
     */
    private int getYForCentering(int fakeHeight, ActionBarItem connectedView) {
        int yVal = connectedView.getCenterInParent() - fakeHeight / 2;
        int bottomPoint = yVal + fakeHeight;
        if(bottomPoint > ((View)connectedView.getParent()).getHeight()) {
            yVal -= (bottomPoint - ((View)connectedView.getParent()).getHeight()) + 4;
        }
        return Math.max(0, yVal);
    }
}
