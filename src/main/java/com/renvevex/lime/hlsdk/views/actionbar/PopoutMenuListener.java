package com.renvevex.lime.hlsdk.views.actionbar;

/**
 * Told when the mode menu of the popout menu opens and closes.
 */
public interface PopoutMenuListener {

    void onModeMenuOpened();

    void onModeMenuClosed();
}
