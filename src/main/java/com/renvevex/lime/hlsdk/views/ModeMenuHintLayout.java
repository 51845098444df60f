/*
 * Overlay that positions a hint dialog beside the in-call mode menu, fades itself in and wires up
 * the dialog's controls. The close button hides the overlay, a checkbox saves the current user's
 * show-hints preference, and two options run callbacks supplied by the caller. Each control posts
 * an analytics event on the default EventBus before acting. setup must run after the child views
 * are inflated, because it looks them all up by id and dereferences them without null checks.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.misc.AnimUtils;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.views.actionbar.InCallActionBar;

import org.greenrobot.eventbus.EventBus;

public class ModeMenuHintLayout extends FrameLayout implements View.OnTouchListener {

    /**
     * Dialog child found in setup; it stays null until setup has run.
     */
    View modeMenuHintDialog;

    public ModeMenuHintLayout(@NonNull Context context) {
        super(context);
    }

    public ModeMenuHintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ModeMenuHintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes the action bar whose mode-menu position anchors the dialog, plus the Runnables run
     * when the give-help or receive-help option is tapped. Neither Runnable is null-checked before
     * it runs.
     */
    public void setup(
            final InCallActionBar inCallActionBar,
            Runnable onGiveHelpClicked,
            Runnable onReceiveHelpClicked) {
        modeMenuHintDialog = findViewById(R.id.mode_menu_hint_dialog);

        final ImageView videoIcon = modeMenuHintDialog.findViewById(R.id.imageView3);
        videoIcon.setImageDrawable(
                ContextCompat.getDrawable(
                        getContext(),
                        ThemeManager.getInstance()
                                .getDrawableResourceId(R.drawable.hltheme_ic_f2f_on)));

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin puts the dialog's guideline at the menu's centre height. Example: with
        // the centre at 300 px and the guideline 40 px below the dialog top, the margin is 260 px.
        // getTop returns the guideline's position from the last layout pass, so it is 0 before the
        // dialog has been laid out.
        layoutParams.setMargins(0, inCallActionBar.getModeMenuCenterLocationY() - modeMenuHintDialog.findViewById(R.id.guideline5).getTop(), 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.END;

        modeMenuHintDialog.setLayoutParams(layoutParams);

        // Prevent clicks on the dialog from dismissing it
        modeMenuHintDialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Fades in the whole overlay, not just the dialog, over 250 ms.
        AnimUtils.fadeIn(this, 250);

        View closeButton = modeMenuHintDialog.findViewById(R.id.mode_menu_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signal that user has closed hint
                EventBus.getDefault().post(new AnalyticsEvent("close_from_merged_reality_hint"));

                // Make this hint layout itself invisible
                setVisibility(GONE);
            }
        });

        final AppCompatCheckBox checkBox = findViewById(R.id.show_hints_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    EventBus.getDefault().post(new AnalyticsEvent("show_menu_hints_on_from_merged_reality_hint"));
                } else {
                    EventBus.getDefault().post(new AnalyticsEvent("show_menu_hints_off_from_merged_reality_hint"));
                }

                // Stores the new state on the current user along with the context; the matching
                // analytics event has already been posted, whichever way the box changed.
                HLClient.getInstance().getHLGaldrClient().getCurrentUser().setShowMenuHintsOn(getContext(), isChecked);
            }
        });

        View giveHelp = findViewById(R.id.give_help_layout);
        giveHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new AnalyticsEvent("give_help_from_merged_reality_hint"));
                onGiveHelpClicked.run();
            }
        });

        View receiveHelp = findViewById(R.id.receive_help_layout);
        receiveHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new AnalyticsEvent("receive_help_from_merged_reality_hint"));
                onReceiveHelpClicked.run();
            }
        });
    }

    /**
     * Never intercepts, so touches always reach the child views and the dialog's own listener.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Returning false leaves the event to other handlers wherever this view is set as a touch
     * listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
