/*
 * Builds a hangup confirmation popout: an accent-colored prompt and divider on top, then a row of
 * Yes and No text buttons split by a divider. Both buttons share the caller's click listener,
 * which tells them apart by mapping the clicked view id through HangupMenuView.valueOf.
 * anyButtonsAvailable returns true unconditionally, so the menu is always treated as having
 * content.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.Util;

import java8.util.Optional;

public class HangupMenu extends PopoutMenuLayout {

  /**
   * View ids are generated once per constant when the enum is initialized and stay fixed for the
   * process.
   */
  public enum HangupMenuView {
    YES,
    NO;
    final int viewId;

    HangupMenuView() {
      this.viewId = View.generateViewId();
    }

    public static Optional<HangupMenuView> valueOf(int id) {
      for (HangupMenuView menuView : HangupMenuView.values()) {
        if (menuView.viewId == id) return Optional.of(menuView);
      }
      return Optional.empty();
    }

  }

  public HangupMenu(Context context) {
    super(context);
  }

  @Override
  PopoutMenuLayout populateMenu(Context context, View.OnClickListener listener, ActionBarState state) {
    // Cleared first so repeated populateMenu calls rebuild rather than stack views.
    removeAllViews();
    setBackground(ContextCompat.getDrawable(context, R.drawable.action_bar_popout_background));
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    setOrientation(VERTICAL);

    LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        (int) context.getResources().getDimension(R.dimen.end_call_label_height));
    TextView label = new TextView(context);
    label.setText(R.string.CONFIRM_HANGUP);
    label.setGravity(Gravity.CENTER);
    label.setLayoutParams(textViewParams);
    label.setTextColor(Util.getAccentColor(context));
    addView(label);
    addView(getDivider(context, 0));

    LinearLayout container = getButtonContainer(context);
    container.addView(getTextButton(context, R.string.YES, listener, HangupMenuView.YES.viewId,
        R.string.CONTENT_DESCRIPTION_YES));
    container.addView(getDivider(context, 1));
    container.addView(getTextButton(context, R.string.NO, listener, HangupMenuView.NO.viewId,
        R.string.CONTENT_DESCRIPTION_NO));
    addView(container);
    return this;
  }

  private TextView getTextButton(Context context, int label, View.OnClickListener listener,
                                   int viewId, int contentDescRes) {
    // The same dimension serves as both the fixed layout width and the minimum width of the
    // button.
    int buttonWidth = (int) context.getResources().getDimension(R.dimen.end_call_button_min_width);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        (int) context.getResources().getDimension(R.dimen.end_call_button_min_width),
        (int) context.getResources().getDimension(R.dimen.end_call_button_label_height));
    TextView button = new TextView(context);
    button.setId(viewId);
    button.setMinWidth(buttonWidth);
    button.setGravity(Gravity.CENTER);
    button.setText(label);
    button.setContentDescription(getContext().getString(contentDescRes));
    // The single-argument setTextAppearance exists only from API 23; older versions need the
    // Context overload.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      button.setTextAppearance(R.style.Button_Hangup_Text);
    } else {
      button.setTextAppearance(context, R.style.Button_Hangup_Text);
    }
    // Set after the text appearance so the accent color takes precedence over any color the style
    // sets.
    button.setTextColor(Util.getAccentColor(context));
    button.setLayoutParams(params);
    button.setOnClickListener(listener);
    setViewSelectableBackground(button);
    return button;
  }

  @Override
  boolean anyButtonsAvailable() {
    return true;
  }
}
