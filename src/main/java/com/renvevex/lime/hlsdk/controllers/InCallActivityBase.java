package com.renvevex.lime.hlsdk.controllers;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent;
import com.renvevex.lime.hlsdk.views.actionbar.InCallActionBar;
import com.renvevex.lime.hlsdk.views.actionbar.PopoutMenuViewGroup;

/**
 * The in-call screen's layout and views. The action bar items call the handlers below from
 * the layout's onClick attributes.
 */
public abstract class InCallActivityBase extends AppCompatActivity {

    InCallActionBar mInCallActionBar;
    PopoutMenuViewGroup mPopoutMenu;
    /**
     * Lies over the video and takes the touches that touchListener routes to the gestures.
     */
    View inputFrame;
    View mWaitingForVideos;
    TextView mWaitingForVideoText;
    View.OnTouchListener touchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call);

        mInCallActionBar = findViewById(R.id.in_call_action_bar);
        mPopoutMenu = findViewById(R.id.popout_menu);
        inputFrame = findViewById(R.id.input_frame);
        mWaitingForVideos = findViewById(R.id.waiting_for_videos);
        mWaitingForVideoText = findViewById(R.id.waiting_for_video_text);
    }

    /**
     * Full screen: status and navigation bars stay hidden until swiped in.
     */
    void hideSystemWindows() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public abstract void onMute(View view);

    public abstract void onMainMenuSelected(View view);

    public abstract void onCameraMenuSelected(View view);

    public abstract void onModeMenuSelected(View view);

    public abstract void handleReceptionRequestCanceled(ReceptionRequestCanceledEvent event);
}
