/*
 * Exposes the action bar's current state to menus: the telestration tool and color, and whether
 * debug stats, telestration and torch are on.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;

public interface ActionBarState {
  TelestrationTool getCurrentTelestrationTool();

  TelestrationColor getCurrentTelestrationColor();

  boolean isShowingDebugStats();

  boolean isTelestrationEnabled();

  boolean isTorched();
}
