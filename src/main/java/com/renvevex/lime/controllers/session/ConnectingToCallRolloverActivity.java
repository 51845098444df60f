/*
 * Shows a waiting screen for a rollover call opened from a link whose query carries enterprise and
 * group ids. While three balls loop between two icons, it fetches the meeting-room disclaimer for
 * the link's path. It then either opens DisclaimerActivity or starts an HLRollOverCall through
 * HLInCallService. Connection is tried from onCreate, after a successful user refresh and after
 * sign-in. isConnectingToHelpSpace is saved across recreation and becomes true once a call start
 * is requested, which blocks later attempts. The ball animation is rebuilt in onResume and
 * restarts itself each time it ends.
 */
package com.renvevex.lime.controllers.session;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.lime.R;
import com.renvevex.lime.annotation.CallHandling;
import com.renvevex.lime.controllers.DisclaimerActivity;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLRollOverCall;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;
import com.renvevex.lime.services.CallHandlingServiceType;
import com.renvevex.lime.services.HLInCallService;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

import timber.log.Timber;

@CallHandling(service = CallHandlingServiceType.CONNECTING_TO_HELP_SPACE)
public class ConnectingToCallRolloverActivity extends OutgoingCallBase implements Animator.AnimatorListener {
    // watch for changes in instance state
    private static final String IS_CONNECTING_KEY = "is_connecting_to_help_space";

    /**
     * The three balls slide together, each started a little after the previous one.
     */
    View mRolloverBall1;
    View mRolloverBall2;
    View mRolloverBall3;
    View mLeftIcon;
    View mRightIcon;

    String url; // Rollover url
    /**
     * Distance the current animation was built with; onAnimationEnd compares it with the live
     * layout to see whether the icons moved.
     */
    int ballTravelDistance = 0;
    Animator mAnimation;

    String enterpriseName;
    String expertQueueName;
    /**
     * Both ids stay 0 until the link's query is parsed.
     */
    int enterpriseId = 0;
    int expertQueueId = 0;

    private boolean isConnectingToHelpSpace;

    @Override
    protected boolean supportsAnonymousLogin() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting_to_call_rollover);

        mRolloverBall1 = findViewById(R.id.rollover_ball1);
        mRolloverBall2 = findViewById(R.id.rollover_ball2);
        mRolloverBall3 = findViewById(R.id.rollover_ball3);
        mLeftIcon = findViewById(R.id.left_image);
        mRightIcon = findViewById(R.id.right_image);
        mEndCallButtonContainer = findViewById(R.id.hangup_button);
        mProgressContainer = findViewById(R.id.join_call_progress);

        Uri data = getIntent().getData();
        if (data != null) {
            try {
                // requireNonNull turns a missing parameter into an exception. That exception, a
                // non-numeric id and any other failure in this block all end in the toast and
                // finish below.
                enterpriseId = Integer.parseInt(Objects.requireNonNull(data.getQueryParameter("enterprise_id")));
                expertQueueId = Integer.parseInt(Objects.requireNonNull(data.getQueryParameter("group_id")));

                enterpriseName = data.getQueryParameter("enterprise_name");
                expertQueueName = data.getQueryParameter("group_name");

                // The scheme and authority are cut off, so only path, query and fragment are sent.
                // For example, a scheme of length 5, plus 3 for "://", plus an authority of length
                // 12 skips 20 characters. A link with a scheme but no authority throws here and is
                // treated as invalid.
                if (data.getScheme() == null) {
                    url = data.toString();
                } else {
                    url = data.toString().substring(data.getScheme().length() + 3 + data.getAuthority().length());
                }

                TextView tv = findViewById(R.id.call_rollover_enterprise_text);

                // The queue name wins over the enterprise name; the generic text is shown only
                // when both are empty.
                if(TextUtils.isEmpty(expertQueueName)) {
                    if(TextUtils.isEmpty(enterpriseName)) {
                        tv.setText(R.string.contacting_expert);
                    } else {
                        tv.setText(getString(R.string.contacting_expert_from, enterpriseName));
                    }
                } else {
                    tv.setText(getString(R.string.contacting_expert_from, expertQueueName));
                }
            } catch (Exception e) {
                Timber.e(e, "Invalid link");
                showToast(R.string.invalid_link);
                finish();
            }
        }

        // Restoring the flag keeps a recreated activity from requesting the call again.
        if(savedInstanceState != null) {
            isConnectingToHelpSpace = savedInstanceState.getBoolean(IS_CONNECTING_KEY);
        }

        // After finish() in the catch above, isFinishing() is true, so an invalid link never
        // connects.
        if(shouldConnectToCallRollover()) {
            connectToCallRollover(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancels any set left over before building a new one.
        if (mAnimation != null) {
            mAnimation.cancel();
        }

        // Gap from the left icon's right edge to the right icon's left edge, plus one ball width.
        // For example, 400 - 100 + 20 = 320. Before layout these read 0; onAnimationEnd then sees
        // the changed value and rebuilds.
        ballTravelDistance = (mRightIcon.getLeft() - mLeftIcon.getRight()) + mRolloverBall1.getWidth();
        mAnimation = getAnimation(ballTravelDistance);
        mAnimation.addListener(this);

        mAnimation.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop while the activity is hidden; onResume builds a fresh set.
        mAnimation.cancel();
        mAnimation.removeAllListeners();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_CONNECTING_KEY, isConnectingToHelpSpace);
    }

    /**
     * Sends an analytics event, then asks for the disclaimer of url. A disclaimer needing
     * acceptance opens DisclaimerActivity with request code 8, whose result is handled in
     * onActivityResult. Otherwise the call starts at once.
     */
    private void connectToCallRollover(Intent intent) {
        if (intent.getData() != null) {
            VIPAnalytics.getInstance().sendGAEvent(this, "ExpertPresenceCallRollover", "requested");

            HLClient.getInstance()
                    .meetingRoomDisclaimerGet(url)
                    .then(new DoneCallback<Disclaimer>() {
                        @Override
                        public void onDone(Disclaimer disclaimer) {
                            if(disclaimer.NEEDS_ACCEPTANCE) {
                                Intent intent = new Intent(ConnectingToCallRolloverActivity.this, DisclaimerActivity.class);
                                intent.putExtra("disclaimer_bundle", Util.getBundleFromDisclaimer(disclaimer));
                                intent.putExtra("meet_url", url);
                                ConnectingToCallRolloverActivity.this.startActivityForResult(intent, 8);
                            } else {
                                // Set before startCall so the refresh and sign-in callbacks do not
                                // start a second call.
                                isConnectingToHelpSpace = true;
                                hlClient.startCall(new HLRollOverCall(enterpriseId, expertQueueId), HLInCallService.class);
                            }
                        }
                    }, new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            Timber.e((Throwable) o, "error getting disclaimer");
                            // Before sign-in this fails by design: onAuthenticationSuccess and onUserRefreshed ask again.
                            if (hlClient.authenticated()) {
                                showToast(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(ConnectingToCallRolloverActivity.this));
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * Handles every request code. On RESULT_OK the ids are parsed again from the link. A parse
     * failure is ignored and keeps the earlier values, 0 if they were never parsed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            isConnectingToHelpSpace = true;
            Uri uri = getIntent().getData();
            if (uri != null) {
                try {
                    enterpriseId = Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("enterprise_id")));
                    expertQueueId = Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("group_id")));
                } catch(Exception e) {}
            }
            hlClient.startCall(new HLRollOverCall(enterpriseId, expertQueueId), HLInCallService.class);
        } else if(resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Each ball moves from 0 to distance in 800 ms with start delays of 0, 200 and 400 ms, so one
     * pass of the set lasts 1200 ms.
     */
    private Animator getAnimation(int distance) {
        ObjectAnimator o1 = ObjectAnimator.ofFloat(mRolloverBall1, "translationX", 0, distance);
        o1.setInterpolator(new DecelerateInterpolator());
        o1.setDuration((long)800);

        ObjectAnimator o2 = ObjectAnimator.ofFloat(mRolloverBall2, "translationX", 0, distance);
        o2.setInterpolator(new DecelerateInterpolator());
        o2.setDuration((long)800);
        o2.setStartDelay((long)200);

        ObjectAnimator o3 = ObjectAnimator.ofFloat(mRolloverBall3, "translationX", 0, distance);
        o3.setInterpolator(new DecelerateInterpolator());
        o3.setDuration((long)800);
        o3.setStartDelay((long)400);

        AnimatorSet a = new AnimatorSet();
        a.playTogether(o1, o2, o3);
        return a;
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent e) {
        // Retries only while no call start has been requested and the activity is not finishing.
        if (e.isSuccess() && shouldConnectToCallRollover()) {
            connectToCallRollover(getIntent());
        }
    }

    @Override
    protected void onAuthenticationSuccess(HLAuthenticatedUser authenticatedUser) {
        super.onAuthenticationSuccess(authenticatedUser);
        // After sign-in the activity finishes unless the disclaimer is accepted and a connection
        // is still pending.
        if(!hlClient.isDisclaimerAccepted() || !shouldConnectToCallRollover()) {
            finish();
            return;
        }
        connectToCallRollover(getIntent());
    }

    @Subscribe
    public void onVideoRequestCanceled(VideoRequestCanceledEvent event) {
        Timber.d("onSessionVideoRequestCanceled");

        // Only a timeout shows a message; other cancellations are silent here.
        if (event.isTimeout()) {
            showToast(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(this));
        }
    }

    private boolean shouldConnectToCallRollover() {
        // False once a call start is requested, so it guards every connection path.
        return (getIntent() != null) && (getIntent().getData() != null) && !isFinishing() && !isConnectingToHelpSpace;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // If the icons moved since the set was built, a new set with the new distance replaces it.
        // Otherwise the same set is replayed. Either way it waits 2000 ms, so each cycle is 1200
        // ms of motion and then a 2000 ms pause.
        if(ballTravelDistance != (mRightIcon.getLeft() - mLeftIcon.getRight()) + mRolloverBall1.getWidth()) {
            animator.cancel();
            ballTravelDistance = (mRightIcon.getLeft() - mLeftIcon.getRight()) + mRolloverBall1.getWidth();
            mAnimation = getAnimation(ballTravelDistance);
            mAnimation.addListener(this);

            mAnimation.setStartDelay(2000);
            mAnimation.start();
        } else {
            animator.setStartDelay(2000);
            animator.start();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Drops every listener of a cancelled set, including this activity.
        animator.removeAllListeners();
    }

    @Override
    public void onAnimationStart(Animator animator) {}

    @Override
    public void onAnimationRepeat(Animator animator) {}
}
