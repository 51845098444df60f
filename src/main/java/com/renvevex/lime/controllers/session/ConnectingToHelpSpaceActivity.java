/*
 * Joins a help space from a link by removing the scheme and authority from the intent's URI and
 * fetching the meeting-room disclaimer for that path. It then either opens DisclaimerActivity or
 * starts an HLHelpSpaceCall through HLInCallService. Attempts come from onResume, onNewIntent,
 * sign-in, user refresh and help-space-URL refresh. Each attempt is gated by
 * shouldConnectToHelpSpace, which needs an authenticated client and a clear
 * isConnectingToHelpSpace flag. The screen shows an owner view when the link is the user's own
 * help space, or a caller view built from the active video entry. Its texts live in fields saved
 * across recreation, and event-bus handlers turn session errors, cancellation, rejection and join
 * failures into toasts, finishing or a return to the main screen.
 */
package com.renvevex.lime.controllers.session;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.lime.R;
import com.renvevex.lime.annotation.CallHandling;
import com.renvevex.lime.controllers.DisclaimerActivity;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLHelpSpaceCall;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.services.CallHandlingServiceType;
import com.renvevex.lime.services.HLInCallService;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

import timber.log.Timber;

@CallHandling(service = CallHandlingServiceType.CONNECTING_TO_HELP_SPACE)
public class ConnectingToHelpSpaceActivity extends OutgoingCallBase {
    // watch for changes in instance state
    private static final String HELP_SPACE_KEY = "help_space";
    /**
     * Keys for the texts and avatar written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String DISPLAY_NAME_KEY = "display_name";
    private static final String AVATAR_URL_KEY = "avatar_url";
    private static final String IS_CONNECTING_KEY = "is_connecting_to_help_space";

    private String mHelpSpaceText = "";
    private String mHelpSpaceOwnerDisplayNameText;
    /**
     * Set only by the caller view; used as the contact's name in the no-answer toast.
     */
    private String mContactDisplayName;
    private TextView mHelpSpaceView;
    /**
     * True while a disclaimer request is pending or a call start has been requested; blocks new
     * attempts.
     */
    private boolean isConnectingToHelpSpace;

    @Override
    protected boolean supportsAnonymousLogin() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("andr-1893 onCreate");
        setContentView(R.layout.activity_connecting_to_help_space);

        mTextView = findViewById(R.id.contact_display_name);
        // The fields still hold their initial values here; onRestoreInstanceState or one of the
        // setup methods fills them later.
        mTextView.setText(mHelpSpaceOwnerDisplayNameText);
        mHelpSpaceView = findViewById(R.id.help_space_text);
        mHelpSpaceView.setText(mHelpSpaceText);
        mLabel = findViewById(R.id.call_label);
        mProgressContainer = findViewById(R.id.join_call_progress);
        mEndCallButtonContainer = findViewById(R.id.hangup_button);

        // Restored here so the first onResume after recreation already sees it.
        if (savedInstanceState != null) {
            isConnectingToHelpSpace = savedInstanceState.getBoolean(IS_CONNECTING_KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. The flag keeps a pending or started connection from repeating, and
        // after a failed request the next resume tries again.
        if (shouldConnectToHelpSpace()) {
            connectToHelpSpace(getIntent());
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        // With no saved call state, the screen falls back to the starting state and keeps its
        // label.
        if (mOutgoingCallState == null) {
            mOutgoingCallState = OutgoingCallState.STARTING_CALL;
        }
        switch (mOutgoingCallState) {
            case CALL_INITIATED:
            case CALL_STARTED:
                mLabel.setText(getResources().getString(R.string.joining_call));
                break;
            case STARTING_CALL:
            default:
                break;
        }

        // Missing keys come back as empty strings rather than null.
        mHelpSpaceOwnerDisplayNameText = savedInstanceState.getString(DISPLAY_NAME_KEY, "");
        mHelpSpaceText = savedInstanceState.getString(HELP_SPACE_KEY, "");
        mContactAvatarUrl = savedInstanceState.getString(AVATAR_URL_KEY, "");

        setupUI();
    }

    /**
     * The new intent replaces the old one so every getIntent()-based check sees the new link. If a
     * connection cannot start now, the activity finishes instead of keeping the old screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Timber.d("andr-2090 onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);

        if(shouldConnectToHelpSpace()) {
            connectToHelpSpace(intent);
        } else {
            finish();
        }
    }

    @Override protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(DISPLAY_NAME_KEY, mHelpSpaceOwnerDisplayNameText);
        savedInstanceState.putString(AVATAR_URL_KEY, mContactAvatarUrl);
        savedInstanceState.putString(HELP_SPACE_KEY, mHelpSpaceText);
        savedInstanceState.putBoolean(IS_CONNECTING_KEY, isConnectingToHelpSpace);
    }

    private void connectToHelpSpace(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            // For example, a scheme of length 5, plus 3 for "://", plus an authority of length 12
            // gives an offset of 20. That leaves the path, query and fragment, which are used both
            // for the disclaimer lookup and for the call.
            final String meetUrl = uri.toString().substring(scheme.length() + 3 + authority.length());

            UserInterface user = HLClient.getInstance().getCurrentUser();

            // A link equal to the user's own help-space URL switches the screen to the owner view
            // before the request is sent.
            if (user != null && meetUrl.equals(user.getHelpSpaceUrlForGaldr())) {
                setupOwnerView();
            }

            // Set while the disclaimer request is pending, so the sign-in, refresh and resume paths
            // do not ask again; a failed request clears it.
            isConnectingToHelpSpace = true;
            HLClient.getInstance()
                    .meetingRoomDisclaimerGet(meetUrl)
                    .then(new DoneCallback<Disclaimer>() {
                        @Override
                        public void onDone(Disclaimer disclaimer) {
                            // The meet URL goes with DisclaimerActivity because onActivityResult
                            // takes it back from the result's extras.
                            if(disclaimer.NEEDS_ACCEPTANCE) {
                                Intent intent = new Intent(ConnectingToHelpSpaceActivity.this, DisclaimerActivity.class);
                                intent.putExtra("disclaimer_bundle", Util.getBundleFromDisclaimer(disclaimer));
                                intent.putExtra("meet_url", meetUrl);
                                ConnectingToHelpSpaceActivity.this.startActivityForResult(intent, 8);
                            } else {
                                isConnectingToHelpSpace = true;
                                ConnectingToHelpSpaceActivity.this.hlClient.startCall(new HLHelpSpaceCall(meetUrl), HLInCallService.class);
                            }
                        }
                    }, new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            Timber.e((Throwable) o, "error getting disclaimer");
                            isConnectingToHelpSpace = false;
                            // Before sign-in this fails by design: the sign-in and refresh paths ask again.
                            if (hlClient.authenticated()) {
                                showToast(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(ConnectingToHelpSpaceActivity.this));
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * Handles every request code. On RESULT_OK the URL comes from the result's "meet_url" extra,
     * so the disclaimer screen must return it. RESULT_CANCELED finishes, and any other code does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            isConnectingToHelpSpace = true;
            hlClient.startCall(new HLHelpSpaceCall(data.getStringExtra("meet_url")), HLInCallService.class);
        } else if(resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent e) {
        // Enterprise users are not connected from this path.
        if (e.isSuccess() && shouldConnectToHelpSpace() && !HLClient.getInstance().getCurrentUser().inEnterprise()) {
            connectToHelpSpace(getIntent());
        }
    }

    @Override
    protected void onAuthenticationSuccess(HLAuthenticatedUser authenticatedUser) {
        super.onAuthenticationSuccess(authenticatedUser);

        // When a connection is still allowed, only anonymous sign-ins connect here; other users
        // rely on the refresh handlers. When it is not allowed, the activity finishes.
        if(shouldConnectToHelpSpace()) {
            if (authenticatedUser.isAnonymous()) {
                connectToHelpSpace(getIntent());
            }
        } else {
            finish();
        }
    }

    @Subscribe
    public void onUserHelpSpaceUrlRefreshed(RefreshUserHelpSpaceUrlEvent hEvent) {
        // Retries after the user's help-space URL is refreshed, under the same gate as the other
        // paths.
        if (hEvent.isSuccess() && shouldConnectToHelpSpace()) {
            connectToHelpSpace(getIntent());
        }
    }

    @Override
    @Subscribe
    public void onVideoRequested(VideoRequestedEvent event) {
        super.onVideoRequested(event);

        // The base handling runs first; only an error-free request updates the screen.
        if (event.getError() == null) {
            HLVideoEntryInfo ventry = hlClient.getActiveHLVideoEntryInfo();
            if (ventry != null) {
                // The active session matching the user's own help-space session means this user
                // owns the space; any other session shows the contact as the host.
                if (TextUtils.equals(ventry.getSessionId(), hlClient.getCurrentUser().getHelpSpaceSessionId())) {
                    setupOwnerView();
                } else {
                    setupCallerView(ventry);
                }
            } else {
                // Without an active entry there is nothing to show, so the call is cancelled.
                cancelCall(R.string.outgoingCallError);
            }
        }
    }

    /**
     * Clears the owner title and shows the contact's name and avatar as the space's host.
     */
    private void setupCallerView(HLVideoEntryInfo ventry) {
        mHelpSpaceOwnerDisplayNameText = "";
        mHelpSpaceText = getString(R.string.user_help_space, ventry.getContactDisplayName());
        mContactAvatarUrl = ventry.getContactAvatarUrl();
        mContactDisplayName = ventry.getContactDisplayName();

        setupUI();
    }

    protected void setupOwnerView() {
        mHelpSpaceOwnerDisplayNameText = getString(R.string.title_activity_invite_to_my_help_space);
        mHelpSpaceText = getResources().getString(R.string.anonymous_user);
        mContactAvatarUrl = "";

        setupUI();

        // Clearing the auto-accept id makes handleReceptionRequested admit each user who asks to
        // enter.
        HLGssVideoManager.getInstance().setAutoAcceptId(null);
    }

    /**
     * Pushes the current field values into this screen's two text views before the base class
     * updates the rest.
     */
    @Override
    protected void setupUI() {
        mTextView.setText(mHelpSpaceOwnerDisplayNameText);
        mHelpSpaceView.setText(mHelpSpaceText);

        super.setupUI();
    }

    @Override
    @Subscribe
    public void handleReceptionRequested(ReceptionRequestedEvent receptionRequestedEvent) {
        HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
        // Should I check if the GSS session = our session?
        if (gssVideoManager.getAutoAcceptId() == null) {
            // While an auto-accept id is set, requests are left to other handling.
            gssVideoManager.allowReceptionUser(receptionRequestedEvent.getUser().getUserId());
        }
    }

    @Subscribe
    @Override public void onReceivedHelpSpaceSession(OnHelpSpaceSessionReceivedEvent event) {
        Throwable error = event.getError();
        // An ended link and any other error get different toasts, then both return to the main
        // screen. No error means no action here.
        if (error != null) {
            if(BallyhooExceptionDB.isLinkCallEndedException(error)) {
                showToast(R.string.LINK_CALL_OVER);
            } else {
                showToast(R.string.INVALID_HELP_SPACE_LINK_MESSAGE);
            }
            goToProperMainScreen(null);
        }
    }

    @Subscribe
    @Override public void onVideoRequestAccepted(VideoRequestAcceptedEvent e) {
        Timber.d("onVideoRequestAccepted");
        HLVideoEntryInfo ventry = HLClient.getInstance().getActiveHLVideoEntryInfo();
        // The activity finishes only if no active entry exists after acceptance.
        if (ventry == null) {
            Timber.d("Error accepting call?");
            finish();
        }
    }

    @Subscribe
    @Override public void onVideoRequestDeclined(VideoRequestDeclinedEvent e) {
        Timber.d("onSessionVideoRequestDeclined");
        super.onVideoRequestDeclined(e);
    }

    @Subscribe
    public void onVideoRequestCanceled(VideoRequestCanceledEvent event) {
        Timber.d("onSessionVideoRequestCanceled");

        // On timeout the owner sees the call-ended message, while a caller sees a no-answer
        // message naming the contact.
        if (event.isTimeout()) {
            if (isMyHelpSpace()) {
                showToast(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(this));
            } else {
                showToast(R.string.CALL_NO_ANSWER_TIMEOUT, mContactDisplayName);
            }
        }

        // An anonymous session is logged out whenever the request is cancelled.
        if (HLClient.getInstance().getCurrentUser() != null && HLClient.getInstance().getCurrentUser().isAnonymous()) {
            HLClient.getInstance().logout();
        }
        if (event.isTimeout()) {
            // A timed-out request at the root of its task removes the task as well; other cases
            // just finish.
            if (isTaskRoot()) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Subscribe
    @Override public void onGssSessionJoined(GssSessionJoinedEvent event) {
        Timber.d("andr-2061 onGssSessionJoined success: %s", event.isSuccessful());
        // A failure caused by too many session users cancels nothing here. A schema mismatch gets
        // its own message, and other failures report a failed connect. Success does nothing.
        if (!event.isSuccessful()) {
            if(!event.isSessionUserExceeded()) {
                if(event.isSchemaInvalid()) {
                    cancelCall(R.string.incompatible_gss_schema_message, ThemeManager.getInstance().getAppName(this));
                } else {
                    cancelCall(R.string.CALL_ANSWERED_CONNECT_FAILED);
                }
            }
        }
    }

    @Override
    @Subscribe(sticky = true)
    public void onParticipantRejected(ParticipantRejectedEvent event) {
        Timber.d("andr-2061 onParticipantRejected %s", event.getReason().toString());

        HLVideoEntryInfo entryInfo = HLClient.getInstance().getActiveHLVideoEntryInfo();
        if (entryInfo != null && Objects.equals(entryInfo.getSessionId(), event.getSessionId()) &&
                Objects.equals(HLClient.getInstance().getCurrentUser().getId().toString(), event.getUserId())) {
            // An owner rejection goes back silently; a schema rejection explains why first; any
            // other reason cancels the call.
            if (event.getReason() == RejectedReason.REJECTED_BY_OWNER) {
                goToProperMainScreen(null);
            } else if (event.getReason().equals(RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID)) {
                showToast(R.string.incompatible_gss_schema_message);
                goToProperMainScreen(null);
            } else {
                cancelCall(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(this));
            }
        }

        // The sticky event is cleared whether or not it matched, so it is not delivered again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * All five conditions must hold. An unauthenticated client defers every attempt to the sign-in
     * and refresh handlers.
     */
    private boolean shouldConnectToHelpSpace() {
        return (getIntent() != null) &&
                (getIntent().getData() != null) &&
                !isFinishing() &&
                !isConnectingToHelpSpace &&
                hlClient.authenticated();
    }
}
