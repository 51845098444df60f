/*
 * Builds a popout with a single erase button and reports that it always has a button to show. The
 * View enum ties each button to a feature constant. populateMenu looks up the button's id by
 * feature before building the one-item group.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;

import androidx.annotation.IdRes;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.views.ViewPair;
import com.renvevex.lime.hlsdk.views.ViewPairGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;

/**
 * The popout menu offering the erase action.
 */
public class UndoMenu extends PopoutMenuLayout {

  private static final int ERASE = 0;

  // Menu buttons.
  public enum View {
    VIEW_ERASE(ERASE);

    @IdRes
    final int viewId;

    final int associatedFeature;

    View(int associatedFeature) {
      this.associatedFeature = associatedFeature;
      // The enum's own name View hides android.view.View inside this class, which is why the
      // platform class is written out in full here and in populateMenu.
      this.viewId = android.view.View.generateViewId();
    }

    public static Optional<View> valueOf(int viewId) {
      for (View view : values()) {
        if (view.viewId == viewId) {
          return Optional.of(view);
        }
      }
      return Optional.empty();
    }

    /**
     * Returns the id of the first button whose feature matches, or -1 if none does. For ERASE the
     * result is the generated id of VIEW_ERASE.
     */
    static int viewIdForFeature(int associatedFeature) {
      for (View view : values()) {
        if (view.associatedFeature == associatedFeature) {
          return view.viewId;
        }
      }
      // No view for this feature.
      return -1;
    }
  }

  public UndoMenu(Context context) {
    super(context);
  }

  @Override
  PopoutMenuLayout populateMenu(
          Context context, android.view.View.OnClickListener listener, ActionBarState state) {
    removeAllViews();
    List<ViewPair> viewPairs = new ArrayList<>();
    ViewPair.Builder builder = new ViewPair.Builder();

    builder.setViewId(View.viewIdForFeature(ERASE))
            .setDrawableResourceId(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_erase))
            .setContentDescriptionId(R.string.CONTENT_DESCRIPTION_ERASE);
    viewPairs.add(builder.build());
    // The single button goes into one group built with label id -1.
    setupMenu(context, listener, Collections.singletonList(new ViewPairGroup(-1,viewPairs)), false);

    return this;
  }

  @Override
  boolean anyButtonsAvailable() {
      // The erase button is offered in every state.
      return true;
  }
}
