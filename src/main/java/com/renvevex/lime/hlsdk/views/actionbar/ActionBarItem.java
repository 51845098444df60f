/*
 * Builds one action-bar button as a FrameLayout that stacks up to three image views: the main
 * icon, an optional rotated arrow, and a star indicator at the end edge. XML attributes decide
 * whether the arrow exists, whether the icon is tinted with the accent color, the icon's view id
 * and its drawable, and setup() then creates the children from those fields. setFocusState
 * switches among three states by changing the indicator's visibility and the alpha of the icon and
 * arrow. showArrow and hideArrow read that state to choose between an instant change and a fade.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.AnimUtils;
import com.renvevex.lime.hlsdk.misc.Util;

import timber.log.Timber;

public class ActionBarItem extends FrameLayout {
  private AppCompatImageView mainIcon;
  private AppCompatImageView arrow;
  private AppCompatImageView focussedIndicator;
  private PopoutMenuLayout popoutMenuLayout;
  private boolean hasArrow;
  private boolean useColorFilter;
  private int iconId;
  private Drawable drawableResource;
  private ActionBarItemFocusState focusState = ActionBarItemFocusState.NORMAL;

  /**
   * Alpha applied to the icon and arrow in the NOT_FOCUSSED state, and to a re-shown arrow in that
   * state.
   */
  private final float UN_FOCUSSED_TRANSPARENCY = 0.25f;

  /**
   * setup() is not run here, so no child views are created by this constructor; only the attribute
   * constructor builds them.
   */
  public ActionBarItem(Context context) {
    super(context);
  }

  public ActionBarItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ActionBarItem, 0, 0);

    try {
      hasArrow = a.getBoolean(R.styleable.ActionBarItem_hasArrow, false);
      useColorFilter = a.getBoolean(R.styleable.ActionBarItem_useColorFilter, true);
      // Defaults to -1 when the attribute is absent; setImageIcon later finds the icon view by
      // this id.
      iconId =  a.getResourceId(R.styleable.ActionBarItem_iconId, -1);
      drawableResource = ContextCompat.getDrawable(context, a.getResourceId(R.styleable.ActionBarItem_iconSrc, -1));
    } finally {
      // Recycled in finally so the TypedArray is released even if a lookup above throws.
      a.recycle();
    }
    // Must run after the attributes are read, because setup() builds the children from hasArrow,
    // useColorFilter, iconId and drawableResource.
    setup();
  }

  private void setup() {
    mainIcon = new AppCompatImageView(getContext());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    mainIcon.setImageDrawable(drawableResource);
    mainIcon.setLayoutParams(params);
    mainIcon.setId(iconId);
    if (useColorFilter) {
      mainIcon.setColorFilter(Util.getAccentColor(getContext()));
    }
    // Children are drawn in add order, so the focus indicator, added last, sits on top of the icon
    // and arrow.
    this.addView(mainIcon);

    if (hasArrow) {
      arrow = new AppCompatImageView(getContext());
      int pixels = (int)getContext().getResources().getDimension(R.dimen.popout_arrow_width);
      LayoutParams arrowParams = new LayoutParams(pixels, pixels);
      arrowParams.setMarginStart((int)getContext().getResources().getDimension(R.dimen.popout_arrow_margin_start));
      arrowParams.gravity = Gravity.CENTER_VERTICAL;
      arrow.setLayoutParams(arrowParams);
      arrow.setColorFilter(Util.getAccentColor(getContext()));
      // A 180-degree turn makes the right-arrow drawable point the other way.
      arrow.setRotation(180f);
      Drawable arrowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_right_arrow);
      arrow.setImageDrawable(arrowDrawable);
      this.addView(arrow);
    }


    //Show a star icon on top of the actual icon if this view is focussed.
    focussedIndicator = new AppCompatImageView(getContext());
    int size = (int)getContext().getResources().getDimension(R.dimen.focussed_indicator_width);
    LayoutParams focusIndicatorParams = new LayoutParams(size, size);
    focusIndicatorParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
    // Top and end margins reuse the arrow margin dimension; the bottom margin is half the
    // indicator size, e.g. a 20 px indicator gets a 10 px bottom margin.
    focusIndicatorParams.setMargins(0, (int)getContext().getResources().getDimension(R.dimen.popout_arrow_margin_start), (int)getContext().getResources().getDimension(R.dimen.popout_arrow_margin_start), size/2);
    focussedIndicator.setLayoutParams(focusIndicatorParams);
    Drawable indicatorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_in_call_star_yellow_24dp);
    focussedIndicator.setImageDrawable(indicatorDrawable);
    this.addView(focussedIndicator);
    // Stays hidden until setFocusState(FOCUSSED) shows it.
    focussedIndicator.setVisibility(INVISIBLE);
  }

  public PopoutMenuLayout getPopoutMenuLayout() {
    return popoutMenuLayout;
  }

  public void setPopoutMenuLayout(PopoutMenuLayout popoutMenuLayout) {
    this.popoutMenuLayout = popoutMenuLayout;
  }

  /**
   * Treats every sibling as having this item's height: with height 80 and index 2 the result is
   * 80*2 + 40 = 200. Returns 0 and logs when the parent is not an InCallActionBar.
   */
  public int getCenterInParent() {
    int location = 0;
    try {
      InCallActionBar actionBar = (InCallActionBar) getParent();
      int index = actionBar.getChildLocation(getId());
      location = getHeight() * index + getHeight() / 2;
    } catch (ClassCastException e) {
      Timber.e(e, "parent not instance of InCallActionBar. Make sure you are only using " +
          "ActionBarItem as child of InCallActionBar in in_call.xml.");
    }
    return location;
  }

  /**
   * Does nothing without an arrow or when it is already not visible; in NOT_FOCUSSED it hides at
   * once, otherwise it fades out through AnimUtils.
   */
  public void hideArrow() {
    if (null==arrow) {
      return;
    }
    if (arrow.getVisibility() == View.VISIBLE) {
      if (focusState==ActionBarItemFocusState.NOT_FOCUSSED) {
        arrow.setVisibility(INVISIBLE);
      } else {
        AnimUtils.fadeOut(arrow, 0, 120);
      }
    }
  }

  public void showArrow() {
    if (null==arrow) {
      return;
    }
    if (arrow.getVisibility() != View.VISIBLE) {
      if ( focusState==ActionBarItemFocusState.NOT_FOCUSSED) {
        arrow.setVisibility(VISIBLE);
        // In NOT_FOCUSSED the arrow reappears already dimmed, matching the dimmed icon.
        arrow.setAlpha(UN_FOCUSSED_TRANSPARENCY);
      } else {
        AnimUtils.fadeIn(arrow, 120);
      }
    }
  }


  public void setImageIcon(int id) {
    setImageIcon(ContextCompat.getDrawable(getContext(), id));
  }

  /**
   * Looks the icon up by the iconId read from XML rather than through the mainIcon field.
   */
  public void setImageIcon(Drawable drawable) {
    ((AppCompatImageView)findViewById(iconId)).setImageDrawable(drawable);
  }

  public void setFocusState(ActionBarItemFocusState state) {
    focusState = state;
    TypedValue outValue = new TypedValue();
    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    switch (focusState) {
      case FOCUSSED:
        focussedIndicator.setVisibility(View.VISIBLE);
        mainIcon.setAlpha(1f);
        if (null!=arrow) {
          arrow.setAlpha(1f);
        }
        break;
      case NOT_FOCUSSED:
        focussedIndicator.setVisibility(View.INVISIBLE);
        mainIcon.setAlpha(UN_FOCUSSED_TRANSPARENCY);
        if (null!=arrow) {
          arrow.setAlpha(UN_FOCUSSED_TRANSPARENCY);
        }
        break;
      case NORMAL:
        focussedIndicator.setVisibility(View.INVISIBLE);
        mainIcon.setAlpha(1f);
        if (null!=arrow) {
          arrow.setAlpha(1f);
        }
        break;
    }
  }

  /**
   * NORMAL is the starting state; it shows the icon and arrow at full alpha with no star, like
   * FOCUSSED minus the indicator.
   */
  enum ActionBarItemFocusState {
    FOCUSSED,
    NOT_FOCUSSED,
    NORMAL
  }
}
