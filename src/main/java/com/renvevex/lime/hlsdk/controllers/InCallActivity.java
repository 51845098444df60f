/*
 * Runs the in-call screen of a video help session. onCreate builds the render surface, camera
 * controller, gesture router and role selector, onStart binds the in-call service, and
 * setupFromGssState rebuilds the UI from the shared session state on resume, session join and
 * state refresh. Session changes arrive as EventBus events, delivered only while registered
 * between onStart and onStop, with sticky events covering the stopped time. Action bar menus and
 * dialogs call into the video manager, whose events drive freeze, photo help, PDF sharing,
 * telestration, screen capture and hang-up.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraInterface;
import com.opentok.android.AudioDeviceManager;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;
import com.renvevex.libballyhooj.gss.models.state.Feature;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment;
import com.renvevex.lime.hlsdk.misc.AnimUtils;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats;
import com.renvevex.lime.hlsdk.models.gss.events.ArEnabledChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidChangeRolesEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingCurrentPageChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockReleasedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ResourceUploadedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.services.InCallService;
import com.renvevex.lime.hlsdk.views.EnhancedCallRecordingButton;
import com.renvevex.lime.hlsdk.views.GestureRouter;
import com.renvevex.lime.hlsdk.views.InCallToast;
import com.renvevex.lime.hlsdk.views.ModeMenuHintLayout;
import com.renvevex.lime.hlsdk.views.NetworkIndicatorView;
import com.renvevex.lime.hlsdk.views.RenderSurfaceView;
import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarItem;
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState;
import com.renvevex.lime.hlsdk.views.actionbar.CameraMenu;
import com.renvevex.lime.hlsdk.views.actionbar.HangupMenu;
import com.renvevex.lime.hlsdk.views.actionbar.MainMenu;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenu;
import com.renvevex.lime.hlsdk.views.actionbar.PopoutMenuListener;
import com.renvevex.lime.hlsdk.views.actionbar.TelestrationMenu;
import com.renvevex.lime.hlsdk.views.actionbar.UndoMenu;
import com.renvevex.lime.hlsdk.views.roleselection.RoleSelectionManager;
import com.renvevex.lime.hlsdk.views.roleselection.RoleSelector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * ActionBarState lets the action bar query torch, debug-stats and telestration state through the
 * getters near the end of the class, and HLDialogListener routes the positive and negative clicks
 * of every HLInCallDialogFragment back here, where the fragment's tag picks the action.
 */
public class InCallActivity extends InCallActivityBase implements
    ActionBarState, HLInCallDialogFragment.HLDialogListener {

    /**
     * Built with the no-argument Handler, so it is bound to the looper of the thread that
     * constructs the activity, the main thread. Timer callbacks and the delayed menu hint post
     * their view work through it.
     */
    private final Handler mainThreadHandler = new Handler();
    private Timer _updateTimer = null;
    /**
     * Set by the connection callbacks and cleared in onDestroy, so unbindService runs only for a
     * live binding and at most once.
     */
    private boolean isBound = false;
    private CameraControllerInterface cameraController;
    private RenderSurfaceView _renderSurface = null;
    /**
     * Holds the FileProvider URI made in takePhoto for the camera result (request 300); a gallery
     * result (request 100) replaces it with the picked content URI before the image is decoded.
     */
    @Nullable private Uri mPhotoUri;
    /**
     * elapsedRealtime of the previous undo tap, used to spot a second tap within 3000 ms. Zero
     * means the next tap is treated as a first tap.
     */
    private long mLastUndoTime = 0;
    GestureRouter gestureRouter;
    HLGssVideoManager videoManager;

    /**
     * The local role seen at the last pause or role change; null when no call was active.
     * setupFromGssState compares it with the current role to decide whether the role family
     * changed, and changeToRole uses it to show a role toast only on a real change.
     */
    private RoleType mOldRoleType = null;
    /**
     * Remembered across pause so that, after resume, setupFromGssState can replay a
     * document-sharing change from the mode the screen last showed.
     */
    private DocSharingModes mOldDocSharingMode = DocSharingModes.DOC_SHARING_OFF;
    PDFView mPdfView;
    private PdfiumCore mPdfiumCore;
    /**
     * The picked PDF and its password are shared by the picker result, the password prompt,
     * startDocumentSharing and getDocumentPage, which reads both on a background thread.
     */
    Uri mPdfUri;
    String mPdfPassword;

    private View docSharingControls;

    private View markupModeBtn;

    private View navigationModeBtn;

    /**
     * The wanted telestration state; markup mode re-enables drawing only when it is true, and
     * restoreUIAfterDocSharing flips the router back when the router disagrees with it.
     */
    boolean mIsTelestrationOn = true;
    boolean isShowDebugStats = false;
    /**
     * Guards register and unregister so each happens once; EventBus throws when a subscriber is
     * registered twice.
     */
    private boolean registeredToEventBus;
    /**
     * Makes the role's default pen colour apply only once per activity instance, so a colour the
     * user picked is not overwritten by a later role change.
     */
    private boolean mHasSetDefaultColor = false;

    private RoleSelector roleSelector;

    private InCallToast mInCallToast = null;

    private NotificationManager mNotificationManager;

    private TextView docSharingPageNumber;

    private NetworkIndicatorView networkIndicatorView;
    private Timer networktimer;

    /**
     * Limits the out-of-date client alert to one per activity instance, however many
     * disabled-feature updates arrive.
     */
    private boolean disabledFeaturesMessageShown;

    private Set<String> mInvitedContacts = new HashSet<>();

    /**
     * The last plain toast; each new one cancels it so messages replace each other instead of
     * queuing.
     */
    private Toast mToast = null;

    /**
     * The connection has no access to the activity by itself, so the initializer chains
     * setInCallActivity(this), which stores the activity and returns the same object as the
     * field's value.
     */
    private ServiceConnection inCallServiceConnection = new ServiceConnection() {
        private InCallActivity mInCallActivity;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Marks the binding live and gives the service's binder a reference to this activity;
            // the cast assumes the service returns an InCallServiceBinder.
            isBound = true;
            ((InCallService.InCallServiceBinder) service)
                .setInCallActivity(mInCallActivity);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }

        public ServiceConnection setInCallActivity(InCallActivity activity) {
            mInCallActivity = activity;
            return this;
        }
    }.setInCallActivity(this);

    /**
     * Order matters here: the camera controller and render surface exist before the controller
     * receives the surface, and the views looked up below must exist before any event handler,
     * which can only run after onStart registers to the bus.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Timber.v("JEDI onCreate");
        super.onCreate(savedInstanceState);

        cameraController = new CameraController(this);
        cameraController.onActivityCreated(this, savedInstanceState);
        videoManager = HLGssVideoManager.getInstance();
        videoManager.setContext(this);
        HLClient.getInstance().getHLGaldrClient()
            .sendUserLogEvent(LogLevel.INFO, "entered in call screen.");
        gestureRouter = new GestureRouter(this);

        // touchListener is installed on inputFrame in onResume and removed in onPause. In
        // face-to-face mode touches are ignored; in every other role they go to the gesture router
        // with the renderer's rectangle, and the event is always reported as consumed.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE) {
                    if (_renderSurface != null) {
                        if (gestureRouter
                                .routeTouchEvent(event, _renderSurface.getRendererRect())) {
                        }
                    }
                }
                return true;
            }
        };

        // The render surface is created in code and added to the render_frame container, then
        // handed to the camera controller, which needs it to show the local camera.
        FrameLayout render_frame = findViewById(R.id.render_frame);
        _renderSurface = new RenderSurfaceView(this, gestureRouter);
        render_frame.addView(_renderSurface);
        cameraController.setSurfaceView(_renderSurface);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Set up popout menu
        roleSelector = new RoleSelectionManager(this, videoManager);
        // The role selector doubles as the popout menu's listener; the cast requires
        // RoleSelectionManager to implement PopoutMenuListener, otherwise it throws
        // ClassCastException at startup.
        mPopoutMenu.setPopoutMenuListener((PopoutMenuListener) roleSelector);

        mPdfView = findViewById(R.id.pdf_view);
        mPdfiumCore = new PdfiumCore(this);

        docSharingControls = findViewById(R.id.doc_sharing_controls);

        navigationModeBtn = findViewById(R.id.navigation_mode_btn);
        markupModeBtn = findViewById(R.id.markup_mode_button);
        docSharingPageNumber = findViewById(R.id.doc_sharing_page_number);

        // When the stream service reports an active phone call, the microphone is muted; the
        // observer is tied to this activity's lifecycle and stops with it. Without a stream
        // service nothing is observed.
        if (videoManager.getVideoStreamService() != null) {
            videoManager.getVideoStreamService().getIsPhoneCallActiveLiveData()
                .observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(@Nullable Boolean bool) {
                        if (bool) {
                            mute();
                        }
                    }
                });
        }

        // Launch extras are applied once, after the action bar's first layout pass, and the
        // listener then removes itself. Both flags default to true: with no autoEnableMicrophone
        // extra unMute is tried, and the camera is only turned off when autoEnableCamera is
        // explicitly false.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            findViewById(R.id.in_call_action_bar).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        boolean autoEnableMicrophone = true;
                        autoEnableMicrophone = extras
                            .getBoolean("autoEnableMicrophone", autoEnableMicrophone);

                        if (autoEnableMicrophone) {
                            InCallActivity.this.unMute();
                        } else {
                            InCallActivity.this.mute();
                        }

                        boolean autoEnableCamera = true;
                        autoEnableCamera = extras.getBoolean("autoEnableCamera", autoEnableCamera);

                        if (!autoEnableCamera) {
                            videoManager.turnOffCamera();
                        }

                        InCallActivity.this.findViewById(R.id.in_call_action_bar)
                            .getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                    }
                }
            );
        }

        // After 3000 ms the mode-menu hint is shown only if the user has hints on, the call is
        // face-to-face with at most one remote participant, and the activity is not finishing. The
        // hint layout's two callbacks pick the helper or receiver role.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (HLClient.getInstance().getHLGaldrClient().getCurrentUser()
                    .isShowMenuHintsOn(InCallActivity.this)
                    && ((videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE
                    && videoManager.getRemoteParticipants().size() <= 1)
                    && !InCallActivity.this.isFinishing())) {

                    mInCallActionBar
                        .focusModeMenu();

                    ModeMenuHintLayout modeMenuHintLayout = findViewById(
                        R.id.mode_menu_hint_layout);
                    modeMenuHintLayout
                        .setup(mInCallActionBar,
                            () -> InCallActivity.this.userSelectedGiveHelp(),
                            () -> InCallActivity.this.userSelectedReceiveHelp());
                }
            }
        }, 3000);

        // The network indicator is looked up only in debug mode; startNetworkTimer does nothing
        // while the field stays null.
        if (PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("debug_mode", false)) {
            networkIndicatorView = findViewById(R.id.network_indicator_view);
            networkIndicatorView.setVisibility(View.VISIBLE);
        }

        // isShowDebugStats starts false, so this hides the stats view at startup.
        executeUserPreferences();

        updateMuteIcon();
    }

    /**
     * The in-call style from ThemeManager is layered on the base theme on every call, with force
     * set so its attributes override; a resource id of 0 means no style and leaves the theme as
     * is.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Resources.Theme getTheme() {
        final Resources.Theme theme = super.getTheme();
        if (ThemeManager.getInstance().getInCallStyleResourceId(this) != 0) {
            theme.applyStyle(ThemeManager.getInstance().getInCallStyleResourceId(this), true);
        }

        return theme;
    }

    /**
     * sameRoleMode is true when the old and current role are in the same family: HELPER, RECEIVER
     * and OBSERVER form one family, FACE_TO_FACE the other. Example: old HELPER, now OBSERVER
     * gives true; old RECEIVER, now FACE_TO_FACE gives false; a null old role gives false.
     */
    private void setupFromGssState() {
        boolean sameRoleMode = false;

        if (mOldRoleType != null) {
            switch (mOldRoleType) {
                case HELPER:
                case RECEIVER:
                case OBSERVER:
                    sameRoleMode = videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE;
                    break;
                case FACE_TO_FACE:
                    sameRoleMode = videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE;
                    break;
                default:
                    sameRoleMode = false;
            }
        }

        changeToRole(sameRoleMode);

        // Read before the role and photo updates below, which can change the video manager's
        // freeze and photo state.
        final boolean isFrozen = videoManager.isFrozen();
        final boolean isPhotoMode = videoManager.isPhotoMode();

        updateImageTypes();

        // A session already in photo mode is first reported as PHOTO_MODE_OFF to the video
        // manager, then the photo loading overlay is shown while the photo is shown again.
        if (isPhotoMode) {
            videoManager.onUsePhotoStateChanged(PhotoModes.PHOTO_MODE_OFF);

            togglePhotoMode(true);
        }

        // With sharing active the change is replayed with an empty string and the remembered old
        // mode, so onDocSharingChangedEvent can decide whether to toast the start; otherwise
        // doc-sharing UI is put back to normal.
        if (videoManager.isDocSharing()) {
            videoManager.onDocSharingChanged("", mOldDocSharingMode);
        } else {
            restoreUIAfterDocSharing();
        }

        mInCallActionBar.updateCameraMenuIcon();

        // A receiver that is frozen outside photo mode is unfrozen; a helper on a session schema
        // below 3 has its camera set on unless the session is pen-only.
        if (videoManager.getLocalRoleType() == RoleType.RECEIVER) {
            if (isFrozen && !isPhotoMode) {
                videoManager.freezeField(false);
            }
        } else {
            if (videoManager.getLocalRoleType() == RoleType.HELPER) {
                if (videoManager.getSchema() < 3) {
                    toggleCameraOnOff(!videoManager.isPenOnly());
                }
            }
        }

        // The waiting overlay is hidden when a frame has already arrived, or when the local user
        // is receiver and the helper's camera is off, since then no remote frame will come.
        if (videoManager.isFirstFrameReceived() || (!videoManager
            .isParticipantCameraOn(videoManager.getHelperId()) &&
            videoManager.getLocalRoleType() == RoleType.RECEIVER)) {
            onFirstFrameReady(new FirstFrameReadyEvent());
        }

        updateRecordingView();

        // The local telestration model is emptied before the strokes are redrawn from the session
        // state, so a resume does not draw them twice.
        TelestrationManager.getInstance().getTelestrationModel().clear();
        videoManager.drawTelestrationFromState();

        // A bad transform matrix from the session is only logged, so the rest of the rebuild still
        // runs.
        try {
            videoManager.setPhotoTransformMatrixFromGSS();
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Error setting matrix from GSS");
        }

        checkForDisabledFeatures();

        update3dProcessingIcon();
    }

    /**
     * Runs once the recording settings Deferred resolves. If the local user is the organizer and
     * the policy is OPT_IN or OPT_OUT, the interactive recording button is shown with the enabled
     * state; in every other case the passive recording indicator is shown or hidden by the enabled
     * flag.
     */
    private void updateRecordingView() {
        videoManager.getRecordingSettings().addCallback(new Callback<Organizer>() {
            @Override
            public Object cb(Organizer organizer) throws Exception {
                boolean superClause = true;
                // Both ids go through String.valueOf, so they are compared as text and a null id
                // becomes the text "null" rather than throwing.
                if (TextUtils.equals(String.valueOf(videoManager
                    .getLocalParticipant()
                    .getUserId()), String.valueOf(organizer.getUserId()))) {
                    switch (organizer.getRecordingPolicy()) {
                        case OPT_IN:
                        case OPT_OUT: {
                            EnhancedCallRecordingButton recordingButton = findViewById(R.id.rec_button);
                            recordingButton.setVisibility(View.VISIBLE);
                            recordingButton.updateView(organizer.isEnabled());
                            superClause = false;
                            break;
                        }
                    }
                }

                if (superClause) {
                    if (organizer.isEnabled()) {
                        findViewById(R.id.recording_view).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.recording_view).setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cameraController.onActivitySaveInstanceState(this, outState);
    }

    /**
     * startService comes before bindService so the service stays started after the activity
     * unbinds; it is stopped only by the explicit stopService calls on call end and finish.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerToEventBus();
        startService(new Intent(this, HLClient.getInstance().getInCallService()));
        bindService(
            new Intent(this, HLClient.getInstance().getInCallService()),
            inCallServiceConnection, Context.BIND_AUTO_CREATE
        );

        cameraController.onActivityStarted(this);
    }

    /**
     * Once unregistered, normal events are missed until onStart; the sticky subscribers receive
     * the latest sticky event of their type on registration, which is how session joins,
     * refreshes, profile changes and cancelled reception requests are caught up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterFromEventBus();

        cameraController.onActivityStopped(this);
    }

    private void registerToEventBus() {
        if (!registeredToEventBus) {
            EventBus.getDefault().register(this);
            registeredToEventBus = true;
        }
    }

    private void unregisterFromEventBus() {
        if (registeredToEventBus) {
            EventBus.getDefault().unregister(this);
            registeredToEventBus = false;
        }
    }

    @Override
    public void onDestroy() {
        Timber.v("onDestroy");
        super.onDestroy();

        cameraController.onActivityDestroyed(this);

        // The surface is paused and dropped so that later handlers, whose render work is guarded
        // by a null check, skip it.
        if (_renderSurface != null) {
            _renderSurface.onPause();
        }

        _renderSurface = null;

        // The service is unbound on every destroy. The rest of the cleanup happens only when the
        // activity is really finishing, not when it is recreated. It cancels the notification and
        // either ends the active call or stops the service.
        if (isBound) {
            unbindService(inCallServiceConnection);
            isBound = false;
        }

        if (isFinishing()) {
            if (mNotificationManager != null) {
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(5);
                }
            }

            // An active call is ended as a local hang-up, which also stops the service; otherwise
            // only the service is stopped.
            if (videoManager.isActive()) {
                endCall(CallEndReason.LOCAL_HUNGUP);
            } else {
                stopService(new Intent(this, HLClient.getInstance().getInCallService()));
            }
        }
    }

    /**
     * Resume order: render surface, touch routing, audio device, then the call. In a call the UI
     * is rebuilt from session state, the camera resumes and the network timer is restarted, the
     * old timer being cancelled first so only one runs. Outside a call, a sticky CallFinishedEvent
     * means the call ended while the screen was away; it is handled and removed, and without it
     * the call is ended with UNKNOWN.
     */
    @Override
    public void onResume() {
        Timber.v("onResume");
        super.onResume();

        if (_renderSurface != null) {
            _renderSurface.onResume();
        }

        inputFrame.setOnTouchListener(touchListener);

        if (AudioDeviceManager.getAudioDevice() != null) {
            AudioDeviceManager.getAudioDevice().onResume();
        }

        if (videoManager.isInCall()) {
            setupFromGssState();
            cameraController.onActivityResumed(this);

            if (networktimer != null) {
                networktimer.cancel();
                networktimer = null;
            }

            startNetworkTimer();
            videoManager.getReceptionList();
        } else {
            final CallFinishedEvent callFinishedEvent = EventBus.getDefault()
                .getStickyEvent(CallFinishedEvent.class);
            if (callFinishedEvent != null) {
                onCallFinished(callFinishedEvent);
                EventBus.getDefault().removeStickyEvent(callFinishedEvent);
            } else {
                endCall(CallEndReason.UNKNOWN);
            }
        }
    }

    /**
     * Polls total bandwidth every 5000 ms after a first 5000 ms delay, on the Timer's thread. -1
     * or values above 750 give 5 bars; otherwise 600 gives 4, 400 gives 3, 250 gives 2, and 200 or
     * less gives 1. The bar count is then posted to the main thread because views may only be
     * touched there.
     */
    private void startNetworkTimer() {
        if (networkIndicatorView != null) {
            networktimer = new Timer();
            networktimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (videoManager.isInCall() && videoManager.getVideoStreamService() != null) {
                        final long totalBandwidth = videoManager.getVideoStreamService()
                            .getTotalBandwidth();
                        int numberOfBars = 5;

                        Timber.d("andrsdk-188 totalBandwidth: %s", totalBandwidth);
                        if (totalBandwidth <= 750 && totalBandwidth != -1) {
                            numberOfBars = (totalBandwidth > 550) ? 4 :
                                (totalBandwidth > 350) ? 3 :
                                    (totalBandwidth > 200) ? 2 :
                                        1;
                        }

                        final int finalNumberOfBars = numberOfBars;
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (networkIndicatorView != null && !isFinishing()) {
                                    networkIndicatorView.setNumberOfBars(
                                        finalNumberOfBars);
                                }
                            }
                        });
                    }
                }
            }, 5000, 5000);
        }
    }

    /**
     * The role and doc-sharing mode are remembered for setupFromGssState after the next resume, or
     * reset when no call is active. Touch routing, rendering, timers and audio are then paused,
     * and any open popout is closed.
     */
    @Override
    public void onPause() {
        Timber.v("onPause");
        super.onPause();

        cameraController.onActivityPaused(this);

        if (videoManager.isActive()) {
            mOldRoleType = videoManager.getLocalRoleType();
            mOldDocSharingMode = videoManager.getDocSharingMode();
        } else {
            mOldRoleType = null;
            mOldDocSharingMode = DocSharingModes.DOC_SHARING_OFF;
        }

        inputFrame.setOnTouchListener(null);

        if (_renderSurface != null) {
            _renderSurface.onPause();
        }

        if (_updateTimer != null) {
            _updateTimer.cancel();
            _updateTimer.purge();
            _updateTimer = null;
        }

        if (AudioDeviceManager.getAudioDevice() != null) {
            AudioDeviceManager.getAudioDevice().onPause();
        }

        mPopoutMenu.close();

        if (networktimer != null) {
            networktimer.cancel();
            networktimer = null;
        }
    }

    /**
     * Back does not finish the screen; it opens the same yes/no hang-up popout as the hang-up
     * button, which only reacts if that view is an ActionBarItem.
     */
    @Override
    public void onBackPressed() {
        Timber.v("onBackPressed");
        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.DEBUG, "InCallActivity.onBackPressed()");

        onHangupMenuSelected(findViewById(R.id.hangup_menu));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again each time focus changes, since dialogs and other windows can
        // bring them back.
        hideSystemWindows();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Only the first entry of the photo-lock map is checked. If the helper holds it the helper
     * text is shown, if the receiver holds it the receiver text, and otherwise the observer text,
     * but only when the call has more than two participants.
     */
    @Subscribe
    public void handlePhotoLockDeniedEvent(PhotoLockDeniedEvent photoLockDeniedEvent) {
        Map<?, ?> photoLocks = videoManager.getGssSessionState().getPhotoLocks();
        if (photoLocks != null && photoLocks.size() > 0) {
            Map.Entry<?, ?> entry = photoLocks.entrySet().iterator().next();
            if (Objects.equals(entry.getKey(), videoManager.getHelperId())) {
                showInCallToast(getString(R.string.pleaseWaitHeader), getString(R.string.helperLockDescription));
            } else if (Objects.equals(entry.getKey(), videoManager.getReceiverId())) {
                showInCallToast(getString(R.string.pleaseWaitHeader), getString(R.string.receiverLockDescription));
            } else if (videoManager.getParticipants().size() > 2) {
                showInCallToast(getString(R.string.pleaseWaitHeader), getString(R.string.observerLockDescription));
            }
        }
    }

    @Subscribe
    public void handlePhotoLockAcquiredEvent(PhotoLockAcquiredEvent photoLockAcquiredEvent) {
        // A lock taken by the local participant needs no handling here; a remote lock is passed to
        // the gesture router so local gestures respect it.
        if (!Objects.equals(photoLockAcquiredEvent.getParticipant(), videoManager.getLocalParticipant())) {
            gestureRouter.onRemoteAcquiredLock(photoLockAcquiredEvent.getLockType());
        }
    }

    @Subscribe
    public void handlePhotoLockReleasedEvent(PhotoLockReleasedEvent photoLockReleasedEvent) {
    }

    @Subscribe
    public void onUserPermissionsUpdatedEvent(UserPermissionsUpdatedEvent event) {
        updateScreenCaptureUI();
    }

    /**
     * Posted to the main thread so it can be called from any thread. The "automatic_giver_camera"
     * tag is what the dialog click handlers and changeToRole look for.
     */
    public void showGiverCameraControlHint() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                HLInCallDialogFragment newDialog = HLInCallDialogFragment
                    .newAlertBackgroundBad();
                showHlInCallDialogFragment(newDialog, "automatic_giver_camera");
                mPopoutMenu.close();
            }
        });
    }

    /**
     * Every tagged in-call dialog also notifies the camera controller through displayMessage.
     */
    private void showHlInCallDialogFragment(HLInCallDialogFragment newDialog,
                                            String tag) {
        newDialog.show(getSupportFragmentManager(), tag);

        cameraController.displayMessage();
    }

    public void onScreenCapture(View view) {
        EventBus.getDefault().post(new AnalyticsEvent("screen_capture"));
        performScreenCapture();
    }

    /**
     * The capture button is disabled until the shutter flash finishes: the flash fades in over 100
     * ms, then fades out over 100 ms whether the fade-in ended or was cancelled, and either end of
     * the fade-out re-enables the button. The shutter sound's player releases itself on
     * completion. Nothing happens once the render surface has been dropped.
     */
    private void performScreenCapture() {
        if (_renderSurface != null) {
            final View button = findViewById(R.id.screen_capture_button);
            button.setClickable(false);

            final AnimUtils.AnimationCallback animationCallback = new AnimUtils.AnimationCallback() {
                @Override
                public void onAnimationEnd(View view) {
                    button.setClickable(true);
                }

                @Override
                public void onAnimationCancel(View view) {
                    button.setClickable(true);
                }
            };

            AnimUtils.fadeIn(findViewById(R.id.shutter_view), 100, 0,
                new AnimUtils.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(View view) {
                        AnimUtils.fadeOut(view, 0, 100, animationCallback);
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        AnimUtils.fadeOut(view, 0, 100, animationCallback);
                    }
                });

            final MediaPlayer mediaPlayer = MediaPlayer
                .create(this, R.raw.screen_capture_shutter);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();

            _renderSurface.screenCapture();
        }
    }

    /**
     * The popout's clicked view id is mapped to a HangupMenuView through an Optional, so an
     * unknown id only closes the menu. YES ends the call as a local hang-up; NO only logs.
     */
    public void onHangupMenuSelected(View view) {
        if (view instanceof ActionBarItem) {
            HLClient.getInstance().getHLGaldrClient()
                .sendUserLogEvent(LogLevel.INFO, "user touched hang up in call");
            mInCallActionBar.popoutMenu(
                mPopoutMenu, view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HangupMenu.HangupMenuView.valueOf(view.getId())
                            .ifPresent(menuView -> {
                                switch (menuView) {
                                    case YES:
                                        EventBus.getDefault().post(new AnalyticsEvent("EndCallYes"));
                                        Timber.d("onHangup");
                                        HLClient.getInstance().getHLGaldrClient()
                                            .sendUserLogEvent(LogLevel.INFO, "user touched YES to confirm hangup.");
                                        endCall(CallEndReason.LOCAL_HUNGUP);
                                        break;
                                    case NO:
                                        EventBus.getDefault().post(new AnalyticsEvent("EndCallNo"));
                                        HLClient.getInstance().getHLGaldrClient()
                                            .sendUserLogEvent(LogLevel.INFO, "user touched NO to cancel hangup.");
                                        break;
                                }
                            });
                        mPopoutMenu.close();
                    }
                }, this
            );
        }
    }

    /**
     * Toggles the microphone from the stream service's current state; without a service only the
     * analytics event is sent.
     */
    @Override
    public void onMute(View view) {
        EventBus.getDefault().post(new AnalyticsEvent("MicOnOff"));
        if (videoManager.getVideoStreamService() == null) return;

        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO,
            "user touched mute & current state: " + videoManager.getVideoStreamService()
                .isMuted());

        if (videoManager.getVideoStreamService().isMuted()) {
            unMute();
        } else {
            mute();
        }
    }

    private void mute() {
        if (videoManager.getVideoStreamService() != null) {
            videoManager.getVideoStreamService().muteAudio();
            updateMuteIcon();
        }
    }

    /**
     * The mic-off icon is shown only when a stream service exists and reports muted; with no
     * service the mic-on icon is used.
     */
    private void updateMuteIcon() {
        ((AppCompatImageView) findViewById(R.id.mute))
            .setImageDrawable(
                ContextCompat.getDrawable(this,
                    (videoManager.getVideoStreamService() != null)
                        ? (videoManager.getVideoStreamService().isMuted())
                        ? ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_mic_off)
                        : ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_mic_on)
                        : ThemeManager.getInstance().getDrawableResourceId(
                        R.drawable.hltheme_ic_mic_on))
            );
    }

    /**
     * Unmuting needs the phone-call LiveData to hold false. True shows a toast asking to
     * disconnect other calls, and a null value leaves the mute as it is, so the launch-time unMute
     * can have no effect.
     */
    private void unMute() {
        try {
            if (videoManager.getVideoStreamService() != null &&
                videoManager.getVideoStreamService().getIsPhoneCallActiveLiveData() != null) {
                Boolean bool = videoManager.getVideoStreamService().getIsPhoneCallActiveLiveData()
                    .getValue();
                if (bool != null) {
                    if (!bool) {
                        videoManager.getVideoStreamService().unmuteAudio();
                        updateMuteIcon();
                    } else {
                        showToast(R.string.disconnect_other_calls,
                            ThemeManager.getInstance().getAppName(this));
                    }
                }
            }
        } catch (NullPointerException e) {
            Timber.e(e, "error reading boolean value of isPhoneCallActive");
        }
    }

    @Override
    public void onMainMenuSelected(View view) {
        Timber.d("onMainMenuSelected");
        if (view instanceof ActionBarItem) {
            EventBus.getDefault().post(new AnalyticsEvent("HamburgerMenu"));
            mInCallActionBar.popoutMenu(
                mPopoutMenu, view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As with the other menus, an unmapped view id only closes the popout;
                        // SETTINGS here toggles the debug stats overlay.
                        MainMenu.MainMenuView.valueOf(view.getId())
                            .ifPresent(menuView -> {
                                switch (menuView) {
                                    case FLASHLIGHT:
                                        EventBus.getDefault().post(new AnalyticsEvent("Torch"));
                                        onTorchToggled();
                                        break;
                                    case INVITE:
                                        EventBus.getDefault().post(new AnalyticsEvent("InviteContact"));
                                        HLGssVideoManager
                                            .getInstance()
                                            .getHlCallDelegate()
                                            .onInviteThirdParticipant();
                                        break;
                                    case SETTINGS:
                                        toggleDebugDisplay();
                                        break;
                                }
                            });

                        mPopoutMenu.close();
                    }
                }, this);
        }
    }

    public void toggleDebugDisplay() {
        isShowDebugStats = !isShowDebugStats;
        executeUserPreferences();
    }

    /**
     * Applies the in-memory debug-stats flag: shown with live data when set, hidden otherwise.
     */
    public void executeUserPreferences() {
        if (isShowDebugStats) {
            showDebugStats();
        } else {
            findViewById(R.id.in_call_stats_view).setVisibility(View.GONE);
        }
    }

    /**
     * The stats list is refilled from every non-null DebugStats entry each time the LiveData
     * changes; only the first entry's resolution is logged. The observer follows this activity's
     * lifecycle, and nothing is observed without a stream service.
     */
    private void showDebugStats() {
        Timber.d("andrsdk-161 display on");
        findViewById(R.id.in_call_stats_view).setVisibility(View.VISIBLE);
        if (HLGssVideoManager
            .getInstance()
            .getVideoStreamService() != null) {
            HLGssVideoManager
                .getInstance()
                .getVideoStreamService()
                .getDebugStatsLiveData()
                .observe(InCallActivity.this,
                    new Observer<List<DebugStats>>() {
                        @Override
                        public void onChanged(List<DebugStats> debugStats) {
                            DebugStats stats = debugStats.isEmpty() ? null : debugStats.get(0);

                            ListView list = findViewById(R.id.stats_list_view);
                            List<String> stringList = new ArrayList<>();
                            for (DebugStats stat : debugStats) {
                                if (stat != null) {
                                    stringList.addAll(stat.getStringList());
                                }
                            }

                            ArrayAdapter adapter = new ArrayAdapter(
                                InCallActivity.this,
                                android.R.layout.simple_list_item_1,
                                stringList
                            );
                            list.setAdapter(adapter);

                            if (stats != null) {
                                Timber
                                    .d("andrsdk-161 DebugStats resolution: %s", stats
                                        .getResolution());
                            }
                        }
                    });
        }
    }

    private void onDocumentSharing() {
        Timber.d("onDocumentSharing");
        selectDocument();
    }

    /**
     * From Android Q the storage permission is not checked; below it, without permission,
     * WRITE_EXTERNAL_STORAGE is requested with code 1 and onRequestPermissionsResult calls this
     * again once granted. The picked document returns with request code 101.
     */
    private void selectDocument() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            || PermissionsUtil.checkStoragePermissions(this)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            Uri myUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            intent.setDataAndType(myUri, "application/pdf");

            startActivityForResult(intent, 101);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
        }
    }

    public void onTelestrationMenuSelected(View view) {
        Timber.d("onTelestrationMenuSelected");
        if (view instanceof ActionBarItem) {
            mInCallActionBar.popoutMenu(
                mPopoutMenu, view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each choice sets the router's colour or tool, and the menu icon is
                        // refreshed after any choice so it shows the new tool, colour and enabled
                        // state.
                        TelestrationMenu.MenuView.valueOf(view.getId())
                            .ifPresent(menuView -> {
                                switch (menuView) {
                                    case BLUE:
                                        EventBus.getDefault()
                                            .post(new AnalyticsEvent("ColorBlue"));
                                        gestureRouter.setColor(TelestrationColor.BLUE);
                                        break;
                                    case GREEN:
                                        EventBus.getDefault()
                                            .post(new AnalyticsEvent("ColorGreen"));
                                        gestureRouter.setColor(TelestrationColor.GREEN);
                                        break;
                                    case YELLOW:
                                        EventBus.getDefault()
                                            .post(new AnalyticsEvent("ColorYellow"));
                                        gestureRouter.setColor(TelestrationColor.YELLOW);
                                        break;
                                    case RED:
                                        EventBus.getDefault().post(new AnalyticsEvent("ColorRed"));
                                        gestureRouter.setColor(TelestrationColor.RED);
                                        break;
                                    // Picking the current tool again turns telestration off or on.
                                    case PIN:
                                        EventBus.getDefault().post(new AnalyticsEvent("Pin"));
                                        gestureRouter.setTool(TelestrationTool.PIN);
                                        break;
                                    case ARROW:
                                        EventBus.getDefault().post(new AnalyticsEvent("Arrow"));
                                        gestureRouter.setTool(TelestrationTool.ARROW);
                                        break;
                                    case PEN:
                                        EventBus.getDefault().post(new AnalyticsEvent("Draw"));
                                        gestureRouter.setTool(TelestrationTool.PEN);
                                        break;
                                }
                                updateTelestrationMenuIcon();
                            });
                        mPopoutMenu.close();
                    }
                }, this
            );
        }
    }

    /**
     * Each tap undoes one stroke. A second tap within 3000 ms, while strokes remain and the undo
     * menu is closed, also opens the clear-all popout. Example: taps at 10000 and 11500 ms differ
     * by 1500, so the menu opens.
     */
    public void onTelestrationUndo(View view) {
        gestureRouter.undoTelestration();
        if (view instanceof ActionBarItem) {
            EventBus.getDefault().post(new AnalyticsEvent("UndoTelestration"));
            if (SystemClock.elapsedRealtime() - mLastUndoTime < 3000 &&
                gestureRouter.hasTelestration() && !mPopoutMenu.isUndoMenuOpen()) {
                mInCallActionBar.popoutMenu(
                    mPopoutMenu, view, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UndoMenu.View.valueOf(view.getId())
                                .ifPresent(menuView -> {
                                    switch (menuView) {
                                        case VIEW_ERASE:
                                            EventBus.getDefault().post(new AnalyticsEvent("ClearAll"));
                                            gestureRouter
                                                .clearAllTelestrations();
                                            break;
                                    }
                                });

                            mPopoutMenu.close();
                            // Choosing from the popout happens after this tap's timestamp was
                            // stored, so resetting to 0 makes the next tap count as a first tap
                            // again.
                            mLastUndoTime = 0L;
                        }
                    }, this);
            }
        }

        mLastUndoTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onCameraMenuSelected(View view) {
        Timber.d("onCameraMenuSelected");
        if (view instanceof ActionBarItem) {
            mInCallActionBar.popoutMenu(
                mPopoutMenu, view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each camera menu entry posts its analytics event and then calls the
                        // matching handler; unknown ids only close the popout.
                        CameraMenu.View.valueOf(view.getId()).ifPresent(menuView -> {
                            switch (menuView) {
                                case VIEW_LIVE_VIDEO:
                                    EventBus.getDefault().post(new AnalyticsEvent("LiveVideo"));
                                    onLiveVideo();
                                    break;
                                case VIEW_DOC_SHARING:
                                    EventBus.getDefault().post(new AnalyticsEvent("DocumentSharing"));
                                    onDocumentSharing();
                                    break;
                                case VIEW_SWAP:
                                    EventBus.getDefault().post(new AnalyticsEvent("SwitchCamera"));
                                    onCameraSwap();
                                    break;
                                case VIEW_DISABLE:
                                    EventBus.getDefault().post(new AnalyticsEvent("CameraOnOff"));
                                    onDisableCamera();
                                    break;
                                case VIEW_FREEZE:
                                    EventBus.getDefault().post(new AnalyticsEvent("Freeze"));
                                    HLClient.getInstance().getHLGaldrClient()
                                        .sendUserLogEvent(LogLevel.INFO, "user touched freeze & current state: " +
                                            videoManager.isFrozen());
                                    onFreeze();
                                    break;
                                case VIEW_GHOP:
                                    EventBus.getDefault().post(new AnalyticsEvent("GiveHelpOnPhoto"));
                                    onPhotoMode();
                                    break;
                            }
                        });

                        mPopoutMenu.close();
                    }
                }, this);
        }
    }

    public void onCameraSwap() {
        cameraController.onCameraSwap();
        mInCallActionBar.updateCameraMenuIcon();
    }

    /**
     * Leaves whichever special view is active, in this priority: document sharing first, then
     * freeze, then give-help-on-photo mode.
     */
    public void onLiveVideo() {
        if (videoManager.isDocSharing()) {
            videoManager.documentExit();
        } else {
            if (videoManager.isFrozen()) {
                onFreeze();
            } else if (videoManager.getGssSessionState().getPhotoMode() ==
                PhotoModes.PHOTO_MODE_GHOP) {
                videoManager.exitPhotoMode();
            }
        }
    }

    /**
     * Receivers toggle freeze unless the camera is in FREEZING; helpers toggle when no freeze is
     * in progress or the schema is above 3; face-to-face only drops zoom and pan. Everyone else
     * gets the waiting toast: an observer, a receiver while FREEZING, or a helper during a freeze
     * on schema 3 or below.
     */
    public void onFreeze() {
        final boolean isFrozen = videoManager.isFrozen();
        if (videoManager.getLocalRoleType() == RoleType.RECEIVER &&
            !cameraController.getFrozenState().equals(FrozenState.FREEZING)) {
            videoManager.freezeField(!isFrozen);
        } else if (videoManager.getLocalRoleType() == RoleType.HELPER
            && (!videoManager.isFreezing() || videoManager.getSchema() > 3)) {
            videoManager.freezeField(!isFrozen);
        } else if (videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            gestureRouter.disableZoomAndPan();
        } else {
            showToast(R.string.waiting_for_freeze);
        }
    }

    public void onPhotoMode() {
        selectImage();
    }

    /**
     * Item 0 is the gallery and item 1 the camera. Missing permissions are requested with code 0
     * for storage and 3 for the camera, and onRequestPermissionsResult resumes the matching
     * action.
     */
    private void selectImage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.CHOOSE_IMG_MSG));
        builder.setItems(new CharSequence[]{
            getResources().getString(R.string.GALLERY),
            getResources().getString(R.string.CAMERA)
        }, (dialog, which) -> {
            switch (which) {
                case 0:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        || PermissionsUtil.checkStoragePermissions(this)) {
                        chooseExistingImage(this);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            0);
                    }
                    break;
                case 1:
                    if (PermissionsUtil.checkCameraPermission(this)) {
                        takePhoto();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.CAMERA
                        }, 3);
                    }
                    break;
            }
        });
        builder.show();
    }

    /**
     * The gallery result comes back with request code 100, which onActivityResult treats as a
     * photo pick.
     */
    public void chooseExistingImage(Activity activity) {
        activity.startActivityForResult(
            getChoosePhotoIntent(), 100);
    }

    private Intent getChoosePhotoIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        Uri myUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        intent.setDataAndType(myUri, "image/*");

        return intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 2: screen capture
        if (requestCode == 2) {
            performScreenCapture();
        }

        // 0: gallery, 3: camera, 1: document selection
        if (requestCode == 0 ||
            requestCode == 3 ||
            requestCode == 1) {
            List<String> grantedPermissions = PermissionsUtil
                .getGrantedPermissions(permissions, grantResults);

            // Storage granted resumes the pending action; for code 3 the camera grant alone also
            // passes, but the photo is taken only if CAMERA is among the granted permissions. A
            // denial shows the document explanation for code 1 and the photo explanation for codes
            // 0 and 3, then leaves photo mode.
            if (grantedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || (requestCode == 3 && grantedPermissions.contains(Manifest.permission.CAMERA))) {
                if (requestCode == 0) {
                    chooseExistingImage(this);
                } else if (requestCode == 1) {
                    selectDocument();
                } else {
                    if (grantedPermissions.contains(Manifest.permission.CAMERA)) {
                        takePhoto();
                    }
                }
            } else {
                String explanationMessage =
                    (requestCode == 1) ?
                        getString(R.string.permsExplanationDocSharingSubheader,
                            getString(getApplicationInfo().labelRes))
                        : getString(R.string.permsExplanationGiveHelpOnPhotoSubheader,
                            getString(getApplicationInfo().labelRes));

                alertDialog(
                    getString(R.string.permsExplanationAlertTitle),
                    explanationMessage,
                    "storage_perms_alert"
                );

                videoManager.exitPhotoMode();
            }
        }
    }

    /**
     * The two tagged overloads show an HLInCallDialogFragment, so the camera controller is
     * notified through showHlInCallDialogFragment; the untagged one builds a plain AlertDialog
     * whose OK button only closes it. All three do nothing while the activity is finishing.
     */
    private void alertDialog(int titleResId, int messageResId,
                             String tag) {

        if (!isFinishing()) {
            HLInCallDialogFragment newDialog = HLInCallDialogFragment
                .newAlertInstance(titleResId, messageResId);

            showHlInCallDialogFragment(newDialog, tag);
        }
    }

    private void alertDialog(String title, String message, String tag) {
        if (!isFinishing()) {
            HLInCallDialogFragment newDialog = HLInCallDialogFragment
                .newAlertInstance(title, message);

            showHlInCallDialogFragment(newDialog, tag);
        }
    }

    public void alertDialog(String title, String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
        }
    }

    /**
     * Tagged "reception_request", so its buttons fall to the last branch of the click handlers,
     * which allow or deny the user id carried by the dialog.
     */
    @Subscribe
    public void handleReceptionRequested(ReceptionRequestedEvent event) {
        HLInCallDialogFragment newDialog = HLInCallDialogFragment.newAlertReceptionVideoRequest(
            event.getUser().getDisplayName(), event.getUser().getAvatarUrl(),
            event.getUser().getUserId());
        showHlInCallDialogFragment(newDialog, "reception_request");
    }

    @Subscribe
    public void onParticipantRejected(ParticipantRejectedEvent participantRejectedEvent) {
        // Only a schema-invalid rejection is reported; other reasons are ignored here.
        switch (participantRejectedEvent.getReason()) {
            case REJECTED_BY_GSS_SCHEMA_INVALID:
                showToast(getString(R.string.participant_rejected_outdated_version,
                        participantRejectedEvent.getCalleeName()));
                break;
        }
    }

    /**
     * The dialog's tag selects the action: for the background camera hint the camera is turned
     * off, for the role pick the remote participant at index 1 is chosen, and any other tag allows
     * the reception user.
     */
    @Override
    public void onDialogPositiveClick(HLInCallDialogFragment hlInCallDialogFragment) {
        Timber.d("andrsdk-92 onDialogPositiveClick");
        if (TextUtils.equals(hlInCallDialogFragment.getTag(),
            "automatic_giver_camera")) {
            cameraController.onUserFinishedBackgroundDialog();
            videoManager.turnOffCamera();
        } else if (TextUtils
            .equals(hlInCallDialogFragment.getTag(), "pick_participant_for_role")) {
            roleSelector.onSelectRemoteParticipant(videoManager
                .getRemoteParticipants().get(1).getParticipantId());
        } else {
            videoManager.allowReceptionUser(hlInCallDialogFragment.getUserId());
        }

        hlInCallDialogFragment.dismiss();
    }

    /**
     * Mirror of the positive click: the background camera hint turns the camera on, the role pick
     * chooses remote index 0, and other tags deny the reception user.
     */
    @Override
    public void onDialogNegativeClick(HLInCallDialogFragment hlInCallDialogFragment) {
        Timber.d("andrsdk-92 onDialogNegativeClick");
        if (TextUtils.equals(hlInCallDialogFragment.getTag(),
            "automatic_giver_camera")) {
            cameraController.onUserFinishedBackgroundDialog();
            videoManager.turnOnCamera();
        } else if (TextUtils
            .equals(hlInCallDialogFragment.getTag(), "pick_participant_for_role")) {
            roleSelector.onSelectRemoteParticipant(videoManager
                .getRemoteParticipants().get(0).getParticipantId());
        } else {
            videoManager.denyReceptionUser(hlInCallDialogFragment.getUserId());
        }
        hlInCallDialogFragment.dismiss();
    }


    /**
     * Dismisses an open reception request dialog. Removing the sticky event stops it being
     * delivered again at the next registration.
     */
    @Subscribe(sticky = true)
    public void handleReceptionRequestCanceled(ReceptionRequestCanceledEvent event) {
        final Fragment fragment =
            getSupportFragmentManager().findFragmentByTag("reception_request");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }

        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Stops quietly when no app can take a picture. The photo is written to a temporary file
     * exposed through this app's FileProvider, and every app matching the capture intent gets read
     * and write grants on that URI so it can store the image there. The result returns with
     * request code 300.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
            return;
        }

        File photoFile = PictureManager.getInstance().createTmpImageFile(this);
        setPhotoUri(photoFile);
        if (mPhotoUri != Uri.EMPTY) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            List<ResolveInfo> resInfoList =
                getPackageManager().queryIntentActivities(takePictureIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, mPhotoUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivityForResult(takePictureIntent, 300);
        }
    }

    @NonNull
    Uri setPhotoUri(File someFile) {
        // The authority is the package name plus ".hl.fileprovider", which must match the
        // FileProvider the app declares.
        mPhotoUri = FileProvider.getUriForFile(this,
            getPackageName() + ".hl.fileprovider", someFile);

        return mPhotoUri;
    }

    void updateCameraMenuIcon(HLCameraInterface nativeCamera) {
        mInCallActionBar.setOpenCameraId(nativeCamera.getOpenCameraId());
        mInCallActionBar.updateCameraMenuIcon();
    }

    void updateTelestrationMenuIcon() {
        mInCallActionBar
            .updateTelestrationMenuIcon(gestureRouter.getTool(),
                gestureRouter.getColor(), isTelestrationEnabled());
    }

    /**
     * The 3D panel is shown only while AR telestration is enabled. PROCESSING shows the ellipsis
     * with the processing label, READY hides the ellipsis and shows the plain label, and any other
     * status leaves both views as they were.
     */
    void update3dProcessingIcon() {
        if (videoManager.isArTelestrationEnabled()) {
            findViewById(R.id.ar_processing_layout).setVisibility(View.VISIBLE);
            final SessionArTrackingStatus sessionArTrackingStatus = videoManager.getGssSessionState()
                .getSessionArTrackingStatus();

            final View threeDProcessingEllipses = findViewById(R.id.three_d_processing_ellipsis);
            final TextView threeDProcessingLabel = findViewById(R.id.three_d_label);

            switch (sessionArTrackingStatus) {
                case PROCESSING:
                    threeDProcessingEllipses.setVisibility(View.VISIBLE);
                    threeDProcessingLabel.setText(R.string.three_d_processing);
                    break;
                case READY:
                    threeDProcessingEllipses.setVisibility(View.GONE);
                    threeDProcessingLabel.setText(R.string.three_d);
                    break;
                default:
                    break;
            }
        } else {
            findViewById(R.id.ar_processing_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive after the call ended, or while in face-to-face mode, are dropped.
        if (!videoManager.isActive()) {
            Timber.d("cannot process activity result for request %s, result %s, data %s - call has ended",
                requestCode, resultCode, data);
            return;
        }

        if (videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            return;
        }

        if ((requestCode == 101 || requestCode == 100 ||
            requestCode == 200 || requestCode == 300) &&
            resultCode == RESULT_OK) {
            PictureManager pictureManager = PictureManager.getInstance();
            Bitmap bitmap = null;

            // A new document starts with an empty password: a file that does not begin with the
            // PDF header gets an error toast, a file that the empty password cannot open triggers
            // the password prompt, and otherwise sharing starts at once.
            if (requestCode == 101) {
                try {
                    mPdfPassword = "";
                    mPdfUri = data.getData();

                    if (!fileIsPdf(mPdfUri)) {
                        showToast(R.string.INVALID_FILE_TYPE);
                        return;
                    } else if (!passwordUnlocksPdf(mPdfUri, mPdfPassword)) {
                        promptForDocumentPassword();
                    } else {
                        startDocumentSharing();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // Observers cannot start photo help. Any current photo mode and document sharing
                // are ended before the new image is loaded.
                if (videoManager.getLocalRoleType() == RoleType.OBSERVER) {
                    showToast(R.string.ERROR_INVALID_ROLE_FOR_PHOTO);
                    return;
                }

                if (videoManager.getGssSessionState().getUsePhotoState() != 0) {
                    videoManager.exitPhotoMode();
                }

                if (videoManager.isDocSharing()) {
                    videoManager.documentExit();
                }

                // A gallery result replaces the stored URI; a camera result keeps the URI set in
                // takePhoto. The image is rotated by its EXIF orientation, and any failure leaves
                // the bitmap null so startGHoP leaves photo mode and reports the missing image.
                try {
                    if (requestCode == 100 && data != null) {
                        mPhotoUri = data.getData();
                    }

                    ContentResolver contentResolver = getContentResolver();
                    int rotation = pictureManager.getRotationFromExifOrientation(contentResolver,
                        mPhotoUri);
                    Bitmap unRotatedBitmap = pictureManager.getBitmapFromUri(this, mPhotoUri);
                    bitmap = pictureManager.rotateBitmap(unRotatedBitmap, rotation);
                } catch (IOException | NullPointerException | OutOfMemoryError e) {
                    e.printStackTrace();
                    Timber.e("Error loading image resource: %s", e.getMessage());
                    showToast(R.string.ERROR_LOADING_RESOURCE);
                    videoManager.exitPhotoMode();
                }

                startGHoP(bitmap);
            }
        }
    }

    /**
     * The mode change is replayed with the remembered old mode first, so a viewer gets the start
     * toast only when sharing was off before.
     */
    @Subscribe
    public void onDocSharingChangedEvent(DocSharingChangedEvent docSharingChangedEvent) {
        onDocumentModeChanged(new DocSharingModeChangedEvent(mOldDocSharingMode));

        updateDocSharingControls();

        if (videoManager.isDocSharing()) {
            mPopoutMenu.close();

            if (videoManager.hasCurrentDocSharingPage()) {
                showImage(videoManager.getGiveHelpBitmap());
            }

            if (!videoManager.isCurrentUserDocSharingPresenter()) {
                if (videoManager.getDocSharingMode() == DocSharingModes.MARKUP_MODE) {
                    updatePageNumber(videoManager.getDocSharingCurrentPageNumber(),
                        videoManager.getDocSharingTotalPages());
                }
            } else {
                // For the presenter, page 1 is rendered and uploaded on a background thread while
                // the session's current page is still 0. A file that cannot be opened ends
                // sharing.
                if (videoManager.getGssSessionState().getDocSharingCurrentPage() == 0) {
                    // first page
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && videoManager.isActive()) {
                                try {
                                    videoManager.documentUploadPage(1,
                                        getDocumentPage(1));
                                } catch (IllegalStateException e) {
                                    Timber.e(e, "couldn't open file");
                                    videoManager.documentExit();
                                }
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Runs on the UI thread so callers on any thread can use it. Example: a presenter in
     * navigation mode sees the markup button, page label and the PDF view; a viewer in navigation
     * mode sees only the label with the viewer text; with sharing off the controls become
     * INVISIBLE, keeping their layout space, and the buttons and label are gone.
     */
    private void updateDocSharingControls() {
        runOnUiThread(() -> {
            final DocSharingModes documentMode = videoManager.getGssSessionState().getDocSharingMode();
            final boolean isCurrentUserDocSharingPresenter =
                videoManager.isCurrentUserDocSharingPresenter();

            markupModeBtn.setVisibility(
                documentMode == DocSharingModes.NAVIGATION_MODE && isCurrentUserDocSharingPresenter ?
                    View.VISIBLE :
                    View.GONE);

            if (markupModeBtn.getVisibility() == View.VISIBLE) {
                markupModeBtn.setClickable(true);
            }

            navigationModeBtn
                .setVisibility(
                    documentMode == DocSharingModes.MARKUP_MODE && isCurrentUserDocSharingPresenter ?
                        View.VISIBLE :
                        View.GONE);

            docSharingPageNumber
                .setVisibility(documentMode != DocSharingModes.DOC_SHARING_OFF ? View.VISIBLE :
                    View.GONE);

            docSharingControls
                .setVisibility(documentMode == DocSharingModes.DOC_SHARING_OFF ? View.INVISIBLE
                    : View.VISIBLE);

            if (documentMode == DocSharingModes.NAVIGATION_MODE &&
                !isCurrentUserDocSharingPresenter) {
                docSharingPageNumber
                    .setText(getString(R.string.viewerNavMode));
            }

            if (isCurrentUserDocSharingPresenter &&
                documentMode == DocSharingModes.NAVIGATION_MODE) {
                mPdfView.setVisibility(View.VISIBLE);
            } else {
                mPdfView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * With sharing off, the doc-sharing UI is torn down and the method returns; otherwise the
     * transform matrix is reloaded from the session and the mode decides camera and drawing.
     */
    @Subscribe
    public void onDocumentModeChanged(DocSharingModeChangedEvent docSharingModeChangedEvent) {
        Timber.d("andr-1260 onDocumentModeChanged");

        mInCallActionBar.updateCameraMenuIcon();

        if (!videoManager.isDocSharing()) {
            exitDocSharingMode();
            return;
        }

        if (docSharingModeChangedEvent.getOldMode() == DocSharingModes.DOC_SHARING_OFF) {
            if (!videoManager.isCurrentUserDocSharingPresenter()) {
                showInCallToast(getString(R.string.startDocShare), "");
            }
        }

        videoManager.setPhotoTransformMatrixFromGSS();

        switch (videoManager.getGssSessionState().getDocSharingMode()) {
            // While the presenter scrolls the PDF the local camera is turned off and drawing is
            // disabled; markup mode re-enables drawing only if telestration is wanted.
            case NAVIGATION_MODE:
                cameraController.toggleCameraOnOff(false, false);

                gestureRouter.disableTelestration();
                updateTelestrationMenuIcon();
                break;
            case MARKUP_MODE:
                if (mIsTelestrationOn) {
                    gestureRouter.enableTelestration();
                }

                mInCallActionBar
                    .updateTelestrationMenuIcon(gestureRouter.getTool(),
                        gestureRouter.getColor(), isTelestrationEnabled());

                if (videoManager.hasCurrentDocSharingPage()) {
                    showMarkupModeMessage();
                }
                break;
        }

        updateDocSharingControls();
        update3dProcessingIcon();
    }

    @Subscribe
    public void onDocSharingCurrentPageChanged(DocSharingCurrentPageChangedEvent event) {
        Timber.d("andr-1260 onDocSharingCurrentPageChanged");
        updatePageNumber(videoManager.getDocSharingCurrentPageNumber(),
            videoManager.getDocSharingTotalPages());

        // A page with no image yet shows the loading overlay until showImage hides it.
        if (!videoManager.hasCurrentDocSharingPage()) {
            mWaitingForVideoText.setText(R.string.loading_image);
            AnimUtils.fadeIn(mWaitingForVideos, 0);
        }
    }

    private void updatePageNumber(final int currentPageNumber, final int totalNumberOfPages) {
        runOnUiThread(() -> {
            docSharingPageNumber
                .setText(getString(R.string.pageNumber, currentPageNumber,
                    totalNumberOfPages));
        });
    }

    /**
     * Takes a one-based page number and converts it to Pdfium's zero-based index. The longer side
     * is scaled to 2048 keeping the aspect ratio: a 612 by 792 page becomes 1582 by 2048, a 792 by
     * 612 page 2048 by 1582, and a square page 2048 by 2048. Open and read failures become
     * IllegalStateException, which the background callers catch by ending sharing.
     */
    private Bitmap getDocumentPage(final int pageNumber) throws IllegalStateException {
        final int adjustedPageNumber = pageNumber - 1;

        try {
            ParcelFileDescriptor pfd = Objects.requireNonNull(
                getContentResolver()
                    .openFileDescriptor(Objects
                        .requireNonNull(mPdfUri), "r")
            );

            PdfDocument pdfDocument =
                mPdfiumCore.newDocument(pfd, mPdfPassword);
            mPdfiumCore.openPage(pdfDocument, adjustedPageNumber);
            int width = mPdfiumCore.getPageWidth(pdfDocument, adjustedPageNumber);
            int height = mPdfiumCore.getPageHeight(pdfDocument, adjustedPageNumber);
            double aspectRatio = (double) width / (double) height;
            int newWidth;
            int newHeight;
            if (width > height) {
                newWidth = 2048;
                newHeight = (int) (newWidth / aspectRatio);
            } else {
                newHeight = 2048;
                newWidth = (int) (newHeight * aspectRatio);
            }
            Bitmap bmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            mPdfiumCore.renderPageBitmap(pdfDocument, bmp, adjustedPageNumber, 0, 0, newWidth,
                newHeight);

            mPdfiumCore.closeDocument(pdfDocument);

            return bmp;

        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Could not open file");
        }

    }

    /**
     * Only the presenter can switch; blacking out the ARGB buffer removes the previous markup page
     * from the view.
     */
    private void enterNavigationMode() {
        if (videoManager.isDocSharing() && videoManager.isCurrentUserDocSharingPresenter()) {
            BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.ARGB);
            videoManager.documentSetNavigationMode();
        }
    }

    /**
     * The markup button stays disabled while the page renders on a background thread, and the
     * loading overlay is shown. The errback re-enables the button and rethrows so the failure
     * continues down the Deferred chain. If the page is already available it is shown on the UI
     * thread.
     */
    final void enterMarkupMode(final int pageNumber) {
        if (videoManager.isDocSharing() && videoManager.isCurrentUserDocSharingPresenter()) {
            markupModeBtn.setClickable(false);
            mWaitingForVideoText.setText(R.string.loading_image);
            AnimUtils.fadeIn(mWaitingForVideos, 0);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && videoManager.isActive()) {
                        try {
                            videoManager
                                .documentSetMarkupMode(pageNumber, getDocumentPage(pageNumber))
                                .addErrback(new Errback() {
                                    @Override
                                    public Object eb(Throwable err) throws Exception {
                                        if (markupModeBtn != null) {
                                            markupModeBtn.setClickable(true);
                                        }
                                        throw (Exception) err;
                                    }
                                });

                            if (videoManager.hasCurrentDocSharingPage()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showImage(videoManager.getGiveHelpBitmap());
                                    }
                                });
                            }
                        } catch (IllegalStateException e) {
                            Timber.e(e, "error opening file");
                            videoManager.documentExit();
                        }
                    }
                }
            }).start();
        }
    }

    public void onEnterNavigationMode(View view) {
        enterNavigationMode();
    }

    public void onEnterMarkupMode(View view) {
        // PDFView pages are zero-based, while enterMarkupMode expects a one-based page.
        enterMarkupMode(mPdfView.getCurrentPage() + 1);
    }

    /**
     * Reads the first four bytes and compares them with the "%PDF" header, decoded with the
     * platform default charset. A null stream, a file shorter than four bytes or a read error all
     * give false.
     */
    private boolean fileIsPdf(Uri uri) {
        boolean result = false;
        byte[] bytes = new byte[4];
        try (InputStream inputStream = getContentResolver()
                .openInputStream(uri)) {
            int bytesRead = (inputStream != null) ? inputStream.read(bytes) : 0;

            if (bytesRead == 4) {
                result = TextUtils.equals(new String(bytes), "%PDF");
            }
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * Opening the document with the password is the test. Any IOException from opening or parsing
     * counts as failure, and the descriptor is closed by try-with-resources. A null URI or
     * descriptor throws NullPointerException from requireNonNull, which is not caught here.
     */
    final boolean passwordUnlocksPdf(Uri uri, String password) {
        boolean result = false;
        try (ParcelFileDescriptor pfd =
                Objects.requireNonNull(getContentResolver()
                    .openFileDescriptor(Objects.requireNonNull(uri), "r"))) {
            PdfDocument pdfDocument = mPdfiumCore.newDocument(pfd, password);
            mPdfiumCore.closeDocument(pdfDocument);
            result = true;
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * The OK listener is attached after show because getButton returns null before then, and a
     * listener set directly on the button keeps the dialog open on a wrong password. The
     * keyboard's done action runs the same check. A wrong password clears the field and shows a
     * toast; a correct one is stored, closes the dialog and starts sharing.
     */
    private void promptForDocumentPassword() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.DOCUMENT_PASSWORD_PROMPT));

            AppCompatEditText input = new AppCompatEditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, null);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();

            input.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mPdfPassword = input.getText().toString();
                    if (!passwordUnlocksPdf(mPdfUri, mPdfPassword)) {
                        showToast(R.string.INCORRECT_PASSWORD);
                        input.setText("");
                    } else {
                        alertDialog.dismiss();
                        startDocumentSharing();
                    }

                    return true;
                }

                return false;
            });

            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String input_str = input.getText().toString();
                    if (!passwordUnlocksPdf(mPdfUri, input_str)) {
                        showToast(R.string.INCORRECT_PASSWORD);
                        input.setText("");
                    } else {
                        mPdfPassword = input_str;

                        alertDialog.dismiss();

                        startDocumentSharing();
                    }
                }
            });
        });
    }

    /**
     * A running share is exited first and the new one waits for that Deferred; otherwise runBlock
     * gives a Deferred that simply yields true. The callback then loads the PDF into PDFView,
     * reports the page count through documentEnter when loading completes, and shows one-based
     * page numbers as the user scrolls. Nothing is loaded once the activity is destroyed or
     * finishing.
     */
    final void startDocumentSharing() {
        Deferred end;

        if (videoManager.isDocSharing()) {
            end = videoManager.documentExit();
        } else {
            end = videoManager.runBlock(() -> {
                return true;
            });
        }

        end.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object event) throws Exception {
                Timber.d("andrsdk-136 start doc sharing");
                if (!isDestroyed() && !isFinishing()) {
                    mPdfView.fromUri(mPdfUri).scrollHandle(null).password(mPdfPassword)
                        .onLoad(new OnLoadCompleteListener() {
                            @Override
                            public void loadComplete(int nbPages) {
                                videoManager.documentEnter(nbPages);
                            }
                        }).onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
                            updatePageNumber(page + 1, pageCount);
                        }
                    }).spacing(4).load();
                }

                return true;
            }
        });
    }

    /**
     * A null bitmap means loading failed: photo mode is left and an image-not-found alert is shown
     * instead of uploading.
     */
    private void startGHoP(Bitmap bitmap) {
        if (bitmap != null) {
            videoManager.uploadResourceForGHoP("Give Help on Photo", bitmap);
        } else {
            videoManager.exitPhotoMode();
            alertDialog(R.string.ALERT_ERROR_HEADING, R.string.image_not_found,
                "image_not_found");
        }
    }

    @Subscribe
    public void onResourceUploaded(ResourceUploadedEvent resourceUploadedEvent) {
        Timber.d("onResourceUploaded with id: %s", resourceUploadedEvent.getResourceId());
        videoManager.updateUsePhotoUri(resourceUploadedEvent.getResourceId());
    }

    @Subscribe
    public void onDocumentSharingResourceReady(DocSharingResourceReadyEvent event) {
        Timber.d("andr-1260 onDocumentSharingResourceReady");
        updateImageTypes();
        showImage(videoManager.getGiveHelpBitmap());
        showMarkupModeMessage();
    }

    private void showMarkupModeMessage() {
        if (videoManager.isDocSharing() &&
            videoManager.getDocSharingMode() == DocSharingModes.MARKUP_MODE) {
            if (videoManager.getLocalRoleType() == RoleType.HELPER) {
                showInCallToast(getString(R.string.giverMarkupMode), "");
            } else {
                showInCallToast(getString(R.string.nonGiverMarkupMode), "");
            }
        }
    }

    /**
     * The use-photo state decides the step: 0 leaves photo mode and closes the camera menu, 1
     * shows the loading overlay for freeze or photo help, clearing strokes when the local user
     * started photo help, 2 only refreshes the icon, and 5 shows the received bitmap with the
     * matching freeze or photo toast. The 3D panel is refreshed in every case.
     */
    @Subscribe
    public void onPhotoResourceEvent(final PhotoResourceEvent photoResourceEvent) {
        switch (photoResourceEvent.getUsePhotoState()) {
            case 0:
                exitPhotoMode(photoResourceEvent.getPhotoMode());
                mPopoutMenu.closeCameraMenu();
                mInCallActionBar.updateCameraMenuIcon();
                break;
            case 1:
                switch (photoResourceEvent.getPhotoMode()) {
                    case PHOTO_MODE_FREEZE:
                    case PHOTO_MODE_GHOP:
                        if (photoResourceEvent.isLocalIsInitiator() &&
                            photoResourceEvent.getPhotoMode() == PhotoModes.PHOTO_MODE_GHOP) {
                            gestureRouter.clearAllTelestrations();
                        }

                        togglePhotoMode(true);
                        mPopoutMenu.closeCameraMenu();
                        break;
                }
                break;
            case 2: {
                mInCallActionBar.updateCameraMenuIcon();
            }
            break;
            case 5:
                cameraController.onEnteredPhotoState5(photoResourceEvent.getPhotoMode());
                Timber.d("onPhotoResourceEvent 5");
                Bitmap bitmap = videoManager.getGiveHelpBitmap();
                if (bitmap != null) {
                    updateImageTypes();
                    showImage(bitmap);

                    switch (photoResourceEvent.getPhotoMode()) {
                        case PHOTO_MODE_FREEZE:
                            onCallDidFreezeTaskField(new CallDidFreezeTaskFieldEvent(null,
                                videoManager.isFrozen()));
                            break;
                        case PHOTO_MODE_GHOP:
                            if (videoManager.getLocalRoleType() == RoleType.HELPER) {
                                showInCallToast(getString(R.string.photoModeOnHeader),
                                    getString(R.string.photoModeOnHelperDescription));
                            } else if (videoManager.getLocalRoleType() == RoleType.RECEIVER ||
                                videoManager.getLocalRoleType() == RoleType.OBSERVER) {
                                showInCallToast(getString(R.string.photoModeOnHeader),
                                    getString(R.string.photoModeOnReceiverDescription));
                            }
                            break;
                    }
                }
                break;
        }

        update3dProcessingIcon();
    }

    /**
     * Hides the waiting overlay, writes the bitmap into slot 0 of the ARGB ring, and posts a
     * matrix-changed event so the current transform is applied to the new image.
     */
    private void showImage(Bitmap bitmap) {
        Timber.d("andr-1260 showImage");
        onFirstFrameReady(new FirstFrameReadyEvent());
        BufferManager.getInstance().writeARGBToRing(bitmap, 0);
        EventBus.getDefault().post(new PhotoTransformationMatrixChangedEvent());
    }

    /**
     * The previous photo mode picks the toast and whether strokes are kept: after a freeze they
     * survive only while AR telestration is enabled, and a frozen receiver unfreezes its local
     * field. Every path then hides the overlay, resets zoom and pan, blacks out the image buffer
     * and refreshes the render data.
     */
    private void exitPhotoMode(PhotoModes previousPhotoMode) {
        switch (previousPhotoMode) {
            case PHOTO_MODE_OFF:
                gestureRouter.clearAllTelestrations();
                break;
            case PHOTO_MODE_FREEZE:
                if (videoManager.getLocalRoleType() == RoleType.HELPER ||
                    videoManager.getLocalRoleType() == RoleType.OBSERVER) {
                    showInCallToast(getString(R.string.imageUnfrozenHeader),
                        getString(R.string.remoteUnfrozenImage));
                } else if (videoManager.getLocalRoleType() == RoleType.RECEIVER) {
                    toggleLocalFreeze(false);
                }

                if (!videoManager.isArTelestrationEnabled()) {
                    gestureRouter.clearAllTelestrations();
                }
                break;
            case PHOTO_MODE_GHOP:
                if (videoManager.getLocalRoleType() == RoleType.HELPER) {
                    showInCallToast(getResources().getString(R.string.photoModeOffHeader),
                        getResources().getString(R.string.giveHeader));
                } else if (videoManager.getLocalRoleType() == RoleType.RECEIVER) {
                    showInCallToast(getResources().getString(R.string.photoModeOffHeader),
                        getResources().getString(R.string.receiveHeader));
                } else if (videoManager.getLocalRoleType() == RoleType.OBSERVER) {
                    showInCallToast(getString(R.string.photoModeOffHeader),
                        getString(R.string.empty));
                }

                gestureRouter.clearAllTelestrations();
                break;
        }

        togglePhotoMode(false);
        gestureRouter.disableZoomAndPan();
        BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.ARGB);
        updateImageTypes();
    }

    /**
     * The image buffer is blacked out so the document page no longer shows, then the UI is
     * restored to its normal state.
     */
    private void exitDocSharingMode() {
        BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.ARGB);
        updateImageTypes();

        showInCallToast(getResources().getString(R.string.exitDocShare), "");
        restoreUIAfterDocSharing();
    }

    private void restoreUIAfterDocSharing() {
        // Selecting the current tool again turns telestration off or on, so this flips the router
        // back only when its state differs from the wanted one.
        if (mIsTelestrationOn != gestureRouter.isTelestrationEnabled()) {
            gestureRouter.setTool(gestureRouter.getTool());
        }

        updateTelestrationMenuIcon();
        updateDocSharingControls();
        mInCallActionBar.updateDisplayMainMenu();
        mPopoutMenu.close();
    }

    /**
     * The loading overlay is left alone in freeze photo mode. A receiver reopens its active camera
     * when photo mode ends.
     */
    private void togglePhotoMode(boolean started) {

        if (videoManager.getGssSessionState().getPhotoMode() != PhotoModes.PHOTO_MODE_FREEZE) {
            if (started) {
                mWaitingForVideoText.setText(R.string.loading_photo);
                AnimUtils.fadeIn(mWaitingForVideos, 195);

            } else {
                AnimUtils.fadeOut(mWaitingForVideos, 0, 195);
            }
        }

        switch (videoManager.getLocalRoleType()) {
            case RECEIVER:
                if (!started) {
                    cameraController.openActiveCamera();
                }
                break;
        }

        mInCallActionBar.updateCameraMenuIcon();
    }

    public void onDisableCamera() {
        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user camera on toggle & current state 'on': " +
            videoManager.isLocalCameraOn());

        if (videoManager.isLocalCameraOn()) {
            videoManager.turnOffCamera();
        } else {
            videoManager.turnOnCamera();
        }
    }

    /**
     * The camera is not switched for an observer or for a receiver whose field is frozen; the
     * render data and camera icon are refreshed in every case.
     */
    private void toggleCameraOnOff(boolean cameraOn) {
        if ((videoManager.getLocalRoleType() != RoleType.RECEIVER ||
            !videoManager.isFrozen()) &&
            videoManager.getLocalRoleType() != RoleType.OBSERVER) {
            cameraController.toggleCameraOnOff(cameraOn, true);
        }

        updateImageTypes();
        mInCallActionBar.updateCameraMenuIcon();
    }

    public void onTorchToggled() {

        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched flashlight & current state: " +
            cameraController.isTorched());

        final boolean canToggleTorch = cameraController.toggleTorch();

        // A false result means the torch cannot be used, which the toast reports as the front
        // camera having no torch.
        if (!canToggleTorch) {
            showToast(R.string.NO_TORCH_ON_FRONT_CAMERA);
        }
    }

    @Override
    public void onModeMenuSelected(View view) {
        Timber.d("onModeMenuSelected");
        findViewById(R.id.mode_menu_hint_layout).setVisibility(View.GONE);
        if (view instanceof ActionBarItem) {
            mInCallActionBar.popoutMenu(mPopoutMenu, view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModeMenu.View.valueOf(v.getId())
                        .ifPresent(menuView -> {
                            // Before any mode is applied, a freeze on a schema below 4 is ended
                            // and a pen-only helper's paused local field is resumed.
                            if (videoManager.isFrozen() && videoManager.getSchema() < 4) {
                                // Return from freeze state
                                videoManager.freezeField(false);
                            }

                            if (videoManager.isPenOnly() && videoManager.getLocalRoleType() == RoleType.HELPER) {
                                videoManager.localFieldPaused(false);
                            }

                            switch (menuView) {
                                case FACE_TO_FACE:
                                    EventBus.getDefault().post(new AnalyticsEvent("FaceToFace"));
                                    roleSelector.onLocalParticipantRoleSelected(videoManager
                                            .getLocalParticipant().getParticipantId(),
                                        RoleType.FACE_TO_FACE);
                                    break;
                                case GIVE_HELP:
                                    EventBus.getDefault().post(new AnalyticsEvent("GiveHelp"));
                                    userSelectedGiveHelp();
                                    break;
                                case RECEIVE_HELP:
                                    EventBus.getDefault().post(new AnalyticsEvent("ReceiveHelp"));
                                    userSelectedReceiveHelp();
                                    break;
                                case OBSERVE:
                                    EventBus.getDefault().post(new AnalyticsEvent("Observe"));
                                    userSelectedObserve();
                                    break;
                            }

                        });
                }
            }, this);
        }
    }

    private void userSelectedGiveHelp() {
        roleSelector.onLocalParticipantRoleSelected(videoManager.getLocalParticipant()
            .getParticipantId(), RoleType.HELPER);
    }

    private void userSelectedReceiveHelp() {
        roleSelector.onLocalParticipantRoleSelected(videoManager.getLocalParticipant()
            .getParticipantId(), RoleType.RECEIVER);
    }

    private void userSelectedObserve() {
        roleSelector.onLocalParticipantRoleSelected(videoManager.getLocalParticipant()
            .getParticipantId(), RoleType.OBSERVER);
    }

    /**
     * OT_ERROR gets its own toast and every other reason the contact-hung-up toast. The service is
     * stopped and the surface dropped before finishing; onResume also calls this with a sticky
     * event found there.
     */
    @Subscribe
    public void onCallFinished(CallFinishedEvent stateMemberExtended) {
        Timber.d(">>>> onCallDidEnd: %s",
            stateMemberExtended.getCallEndReason());

        switch (stateMemberExtended.getCallEndReason()) {
            case OT_ERROR:
                showToast(R.string.OPENTOK_ERROR);
                break;
            default:
                showToast(R.string.CONTACT_HUNG_UP);
                break;
        }

        stopService(new Intent(this, HLClient.getInstance().getInCallService()));
        if (_renderSurface != null) {
            _renderSurface.onPause();
            _renderSurface = null;
        }

        finish();
    }

    /**
     * On success the UI is rebuilt from the joined session. A failed join closes the screen only
     * when the session is full; other failures leave it open. The sticky event is removed so it is
     * not delivered again.
     */
    @Subscribe(sticky = true)
    public void onGssSessionJoined(GssSessionJoinedEvent gssSessionJoinedEvent) {
        if (gssSessionJoinedEvent.isSuccessful()) {
            setupFromGssState();
        } else {
            if (gssSessionJoinedEvent.isSessionUserExceeded()) {
                Timber.e("rejoined session but it is full.");
                finish();
            }
        }

        EventBus.getDefault().removeStickyEvent(gssSessionJoinedEvent);
    }

    @Subscribe(sticky = true)
    public void handleGssStateRefreshedEvent(GssStateRefreshedEvent event) {
        // The old mode must be set before the rebuild, which replays document sharing from it.
        mOldDocSharingMode = event.getOldDocSharingMode();
        setupFromGssState();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true)
    public void onCallProfileChanged(CallProfileChanged callProfileChanged) {
        cameraController.onCallProfileChanged(callProfileChanged);
        EventBus.getDefault().removeStickyEvent(callProfileChanged);
    }

    @Subscribe
    public void onCallDidChangeRoles(CallDidChangeRolesEvent callDidChangeRolesEvent) {
        Timber.d("onCallDidChangeRoles");
        mPopoutMenu.close();

        // The event says whether the role stayed in the same family, which changeToRole passes to
        // the camera controller.
        changeToRole(callDidChangeRolesEvent.isSameRoleMode());
        update3dProcessingIcon();
    }

    @Subscribe
    public void onCallDidFreezeTaskField(CallDidFreezeTaskFieldEvent callDidFreezeTaskFieldEvent) {
        mPopoutMenu.closeCameraMenu();

        // The toast depends on the local role: helpers and observers see the remote-image text,
        // the receiver the local-image text. Render data is refreshed only on unfreeze.
        if (callDidFreezeTaskFieldEvent.isFrozen()) {
            switch (videoManager.getLocalRoleType()) {
                case HELPER:
                case OBSERVER:
                    showInCallToast(getString(R.string.imageFrozenHeader),
                        getString(R.string.remoteFrozenImage));
                    break;
                case RECEIVER:
                    showInCallToast(getString(R.string.imageFrozenHeader),
                        getString(R.string.localFrozenImage));
                    break;
            }
        } else {
            switch (videoManager.getLocalRoleType()) {
                case HELPER:
                case OBSERVER:
                    showInCallToast(getString(R.string.imageUnfrozenHeader),
                        getString(R.string.remoteUnfrozenImage));
                    break;
                case RECEIVER:
                    showInCallToast(getString(R.string.imageUnfrozenHeader),
                        getString(R.string.localUnfrozenImage));
                    break;
            }
            updateImageTypes();
        }

        mInCallActionBar.updateCameraMenuIcon();
    }

    @Subscribe
    public void onCallWantsToFreezeLocalField(CallWantsToFreezeLocalFieldEvent callWantsToFreezeLocalFieldEvent) {
        toggleLocalFreeze(callWantsToFreezeLocalFieldEvent.isFrozen());

        mPopoutMenu.closeCameraMenu();
    }

    @Subscribe
    public void onCameraOnOffToggled(CameraOnOffEvent cameraOnOffEvent) {
        // A local change switches the local camera; a remote change only refreshes the render data
        // and, outside face-to-face, closes the camera menu.
        if (cameraOnOffEvent.isLocal()) {
            toggleCameraOnOff(cameraOnOffEvent.isOn());
        } else {
            if (videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE)
                mPopoutMenu.closeCameraMenu();

            updateImageTypes();
        }
    }

    @Subscribe
    public void onImageMirrorXEvent(final ParticipantImageMirrorXEvent imageMirrorEvent) {
        Timber.d("onImageMirrorXEvent: local = " + videoManager
                .getLocalParticipant().getParticipantId().equals(imageMirrorEvent.getParticipantId()) +
            " mirrored: " + imageMirrorEvent.isMirrorX());

        if (_renderSurface != null) {
            // The mirror flag is applied through the render surface's event queue so it reaches
            // the render model in order with the renderer's work; without a surface it is dropped.
            _renderSurface.queueEvent(() -> RenderModel
                .getInstance().setParticipantMirrorX(imageMirrorEvent.getParticipantId(),
                    imageMirrorEvent.isMirrorX()));
        }
    }

    @Subscribe
    public void onImageMirrorYEvent(final ParticipantImageMirrorYEvent imageMirrorEvent) {
        if (_renderSurface != null) {
            _renderSurface.queueEvent(() -> RenderModel
                .getInstance().setParticipantMirrorY(imageMirrorEvent.getParticipantId(),
                    imageMirrorEvent.isMirrorY()));
        }
    }

    @Subscribe
    public void onAllTelestrationCleared(TelestrationClearedEvent telestrationClearedEvent) {
        // Default @Subscribe delivery runs on the posting thread, so the router and action bar
        // updates are posted to the main thread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                gestureRouter.onRemoteClearedTelestrations();
                mInCallActionBar.updateUndoMenu(mPopoutMenu);
            }
        });
    }

    @Subscribe
    public void onTelestrationCreatedEvent(TelestrationCreatedEvent telestrationCreatedEvent) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mInCallActionBar.updateUndoMenu(mPopoutMenu);
            }
        });
    }

    @Subscribe
    public void onFirstFrameReady(FirstFrameReadyEvent firstFrameReadyEvent) {
        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.DEBUG,
            "onFirstFrameReady");
        // Fades out the waiting overlay after a 1000 ms delay over 195 ms; showImage also calls
        // this directly.
        AnimUtils.fadeOut(mWaitingForVideos, 1000, 195);
    }

    @Subscribe
    public void onParticipantAdded(ParticipantAddedEvent stateMemberExtended) {
        Timber.d("andr-2067 onParticipantAdded");
        final String name = stateMemberExtended.getStateParticipant().getName();

        // In face-to-face the toast names the newcomer, and once more than one remote participant
        // is present the mode hint is hidden and the mode menu unfocused. Otherwise the toast
        // names the new role by matching the user id against the helper and receiver ids.
        if (videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            showInCallToast(getString(R.string.new_participant),
                getString(R.string.new_participant_in_f2f, name));

            if (videoManager.getRemoteParticipants().size() > 1) {
                ModeMenuHintLayout modeMenuHintLayout =
                    findViewById(R.id.mode_menu_hint_layout);
                modeMenuHintLayout
                    .setVisibility(View.GONE);
                mInCallActionBar.unFocusModeMenu();
            }
        } else {

            if (TextUtils
                .equals(videoManager.getHelperId(),
                    String.valueOf(stateMemberExtended.getStateParticipant().getUserId()))) {
                showInCallToast(getString(R.string.new_participant),
                    getString(R.string.new_participant_as_giver, name));
            } else if (TextUtils.equals(videoManager.getReceiverId(),
                String.valueOf(stateMemberExtended.getStateParticipant().getUserId()))) {
                showInCallToast(getString(R.string.new_participant),
                    getString(R.string.new_participant_as_receiver, name));
            } else {
                // An observer joining an AR telestration session without AR channel support gets
                // the distinct toast text.
                if (videoManager.isArTelestrationEnabled()
                    && stateMemberExtended.getStateParticipant().getSupportedArChannels().size() == 0) {
                    showInCallToast(getString(R.string.new_participant),
                        getString(R.string.new_participant_no_tof, name, name));
                } else {
                    showInCallToast(getString(R.string.new_participant),
                        getString(R.string.new_participant_as_observer, name));
                }
            }
        }

        mInCallActionBar.updateDisplayMainMenu();
    }

    @Subscribe
    public void onParticipantDeleted(ParticipantDeletedEvent stateMemberExtended) {
        showInCallToast(getString(R.string.participant_left),
            getString(R.string.participant_left_description,
                stateMemberExtended.getStateParticipant().getName()));

        mInCallActionBar.updateDisplayMainMenu();

        // A role-pick dialog may now point at a participant who left, so it is dismissed.
        final Fragment pickParticipantForRoleDialog =
            getSupportFragmentManager().findFragmentByTag("pick_participant_for_role");

        if (pickParticipantForRoleDialog != null) {
            ((DialogFragment) pickParticipantForRoleDialog).dismiss();
        }
    }

    @Subscribe
    public void onParticipantStreamChanged(ParticipantStreamChangedEvent
                                               participantStreamChangedEvent) {
        Timber.d("onParticipantStreamChanged");
        updateParticipantStreams();
    }

    @Subscribe
    public void onArEnabledChanged(ArEnabledChangedEvent arEnabledChangedEvent) {
        Timber.d("onArEnabledChanged");
        updateTelestrationMenuIcon();
    }

    @Subscribe
    public void onSessionArTrackingStatusChanged(final SessionArTrackingStatusChangedEvent
                                                     sessionArTrackingStatusChangedEvent) {
        Timber.d("ANDRSDK-374 onSessionArTrackingStatusChanged: %s", sessionArTrackingStatusChangedEvent.getSessionArTrackingStatus());
        update3dProcessingIcon();
    }

    @Subscribe
    public void onSessionTelestrationModeChanged(
        final SessionTelestrationModeChangedEvent sessionTelestrationModeChangedEvent) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged %s", sessionTelestrationModeChangedEvent.getSessionTelestrationMode());
        update3dProcessingIcon();
        updateTelestrationMenuIcon();
    }

    /**
     * The surface is paused and resumed so rendering restarts with the changed streams;
     * face-to-face also refreshes the two name labels.
     */
    private void updateParticipantStreams() {
        mPopoutMenu.close();
        if (_renderSurface != null) {
            _renderSurface.onPause();
            _renderSurface.onResume();
        }

        if (videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            updateDisplayNames();
        }
    }

    /**
     * Any open role-pick dialog is dismissed first. Without a stream service nothing else changes.
     * The order below matters: an open background camera hint is answered as declined, which turns
     * the camera on, before the camera controller applies the role with the old role, and
     * mOldRoleType is updated only after the role toasts compare against it.
     */
    private void changeToRole(boolean sameRoleMode) {

        final Fragment pickParticipantForRoleDialog =
            getSupportFragmentManager().findFragmentByTag("pick_participant_for_role");

        if (pickParticipantForRoleDialog != null) {
            ((DialogFragment) pickParticipantForRoleDialog).dismiss();
        }

        if (videoManager.getVideoStreamService() == null) {
            return;
        }

        if (videoManager.getLocalRoleType() == RoleType.HELPER) {
            if (videoManager.isPenOnly()) {
                videoManager.localFieldPaused(false);
            }
        }

        roleSelector.resetSelections();
        updateDisplayNames();
        mInCallActionBar.updateModeMenuIcon();

        HLInCallDialogFragment automaticGiverDialog =
            (HLInCallDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("automatic_giver_camera");

        if (automaticGiverDialog != null) {
            onDialogNegativeClick(automaticGiverDialog);
        }

        cameraController
            .changeToRole(sameRoleMode, mOldRoleType);

        switch (videoManager.getLocalRoleType()) {
            case HELPER:
                if (mOldRoleType != videoManager.getLocalRoleType()) {
                    showInCallToast(getString(R.string.giveHeader),
                        getString(R.string.giveDesc));
                }
                break;
            case RECEIVER:
                if (mOldRoleType != videoManager.getLocalRoleType()) {
                    showInCallToast(getString(R.string.receiveHeader),
                        getString(R.string.receiveDesc));
                }
                break;
            case OBSERVER:
                if (mOldRoleType != videoManager.getLocalRoleType()) {
                    showInCallToast(getString(R.string.observerHeader),
                        getString(R.string.empty));
                }
                break;
            // Face-to-face has no shared photo, so zoom, pan, photo mode and the photo transform
            // are all reset.
            case FACE_TO_FACE:
                gestureRouter.disableZoomAndPan();
                gestureRouter.onRoleChanged(RoleType.FACE_TO_FACE);

                togglePhotoMode(false);
                videoManager.resetPhotoTransformMatrix(false);

                break;
        }

        if (videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE) {
            mInCallActionBar.unFocusModeMenu();
            findViewById(R.id.mode_menu_hint_layout).setVisibility(View.GONE);
        }

        mOldRoleType = videoManager.getLocalRoleType();

        RenderModel.getInstance().setRole(videoManager.getLocalRoleType());
        updateImageTypes();

        mInCallActionBar.updateCameraMenuIcon();
        mInCallActionBar.updateDisplayMainMenu();
        mInCallActionBar.updateUndoMenu(mPopoutMenu);
        updateScreenCaptureUI();
        updateDocSharingControls();

        switchDefaultColor(videoManager.getLocalRoleType());
    }

    /**
     * The capture button is shown only outside face-to-face and when the "screen_capture"
     * permission passes; the animated background is applied only when one could be built.
     */
    private void updateScreenCaptureUI() {
        if (videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE &&
            HLPermissions.check("screen_capture")) {

            final AnimatedStateListDrawable animatedStateListDrawable =
                AnimUtils.createScreenCaptureAnimation(this);

            AppCompatButton button = findViewById(R.id.screen_capture_button);

            if (animatedStateListDrawable != null) {
                button.setBackground(animatedStateListDrawable);
            }

            button.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.screen_capture_button).setVisibility(View.GONE);
        }
    }

    /**
     * Names are shown only in face-to-face with at least two remote participants, the first on the
     * left and the second on the right.
     */
    private void updateDisplayNames() {
        if (videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE &&
            videoManager.getRemoteParticipants().size() > 1) {
            findViewById(R.id.display_names).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.participant_display_name_left))
                .setText(videoManager.getRemoteParticipants().get(0).getName());
            ((TextView) findViewById(R.id.participant_display_name_right))
                .setText(videoManager.getRemoteParticipants().get(1).getName());
        } else {
            findViewById(R.id.display_names).setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void handleFeaturesUpdatedEvent(FeaturesUpdatedEvent event) {
        Timber.d("received updated features list: %s", event.getFeatures());
        updateImageTypes();
        // When recording changed, the indicator is refreshed and a toast names the organizer and
        // the new state, unless the activity is already destroyed.
        if (event.getChangedFeatures().contains(Feature.RECORDING)) {
            Deferred organizerDeferred = videoManager.getRecordingSettings();

            if (organizerDeferred != null) {
                organizerDeferred.addCallback(new Callback<Organizer>() {
                    @Override
                    public Object cb(Organizer organizer) throws Exception {
                        updateRecordingView();

                        if (!isDestroyed()) {
                            // Show notification
                            if (organizer.isEnabled()) {
                                showInCallToast("", getString(R.string.recording_enabled,
                                    organizer.getDisplayName()));
                            } else {
                                showInCallToast("", getString(R.string.recording_turned_off,
                                    organizer.getDisplayName()));
                            }
                        }

                        return true;
                    }
                });
            }
        }
    }

    @Subscribe
    public void handleDisabledFeaturesUpdatedEvent(DisabledFeaturesUpdatedEvent event) {
        Timber.d("received updated disabled features list: %s", event.getDisabledFeatures());
        // Nothing happens for an empty list or once the alert was shown. If the local client needs
        // an upgrade that alert takes precedence; otherwise the alert for another participant's
        // client is shown only when the video manager asks for it.
        if (!event.getDisabledFeatures().isEmpty() && !disabledFeaturesMessageShown) {
            if (videoManager.shouldShowCurrentUserNeedsUpgradeMessage()) {
                Timber.d("current user needs to upgrade");
                disabledFeaturesMessageShown = true;
                alertDialog(getResources().getString(android.R.string.dialog_alert_title),
                    getResources().getString(R.string.this_client_out_of_date));
            } else {
                if (videoManager.shouldShowOtherUserNeedsUpgradeMessage()) {
                    Timber.d("other user needs to upgrade");
                    disabledFeaturesMessageShown = true;
                    alertDialog(getResources().getString(android.R.string.dialog_alert_title),
                        getResources().getString(R.string.other_client_out_of_date));
                }
            }
        }
    }

    @Subscribe
    public void handleGssSessionAlertEvent(GssSessionAlertEvent event) {
        alertDialog(getResources().getString(android.R.string.dialog_alert_title),
            event.getMessage());
    }

    /**
     * The renderables are rebuilt through the render surface's queue, and only when a surface
     * exists and the state has a local render participant.
     */
    private void updateImageTypes() {
        if (_renderSurface != null) {
            final StateRenderData stateRenderData = videoManager.getStateRenderData();
            if (stateRenderData != null
                && stateRenderData.getLocalRenderParticipant() != null) {
                _renderSurface.queueEvent(() -> RenderModel
                    .getInstance().updateRenderables(stateRenderData));
            }
        }
    }

    private void cancelInCallToast() {
        if (mInCallToast != null) {
            mInCallToast.cancel();
        }
    }

    /**
     * Only one in-call toast is kept: the previous one is cancelled before the new one is made.
     */
    void showInCallToast(CharSequence header, CharSequence message) {
        Timber.d("andr-1308 showInCallToast: " + header + " :: " + message);
        cancelInCallToast();
        mInCallToast = new InCallToast(this, header, message);
    }

    /**
     * Applies the pen with the role's colour the first time a non-face-to-face role is set: yellow
     * for helper, red for receiver, blue for observer. Face-to-face leaves the flag unset so the
     * next task role still gets its colour.
     */
    private void switchDefaultColor(RoleType type) {
        if (!mHasSetDefaultColor && type != RoleType.FACE_TO_FACE) {
            switch (type) {
                case HELPER:
                    gestureRouter.setToolAndColor(TelestrationTool.PEN, TelestrationColor.YELLOW);
                    break;
                case RECEIVER:
                    gestureRouter.setToolAndColor(TelestrationTool.PEN, TelestrationColor.RED);
                    break;
                case OBSERVER:
                    gestureRouter.setToolAndColor(TelestrationTool.PEN, TelestrationColor.BLUE);
                    break;
            }
            updateTelestrationMenuIcon();
            mHasSetDefaultColor = true;
        }
    }

    /**
     * Does nothing without a stream service; otherwise the camera controller freezes or unfreezes
     * the local field and the camera icon is refreshed.
     */
    protected void toggleLocalFreeze(final boolean freeze) {
        if (videoManager.getVideoStreamService() == null) {
            return;
        }

        cameraController.toggleLocalFreeze(freeze);

        mInCallActionBar.updateCameraMenuIcon();
    }

    public void onLocalFieldUnfrozen() {
        updateImageTypes();
        showInCallToast(getString(R.string.imageUnfrozenHeader),
            getString(R.string.localUnfrozenImage));
    }

    /**
     * Teardown order: rendering stops and the timer is cancelled, the session is left with
     * LOCAL_HUNGUP, the call-ended toast is shown, the service is stopped and the activity
     * finishes.
     */
    public void endCall(CallEndReason reason) {
        Timber.d("endCall");
        if (_renderSurface != null) {
            _renderSurface.onPause();
            _renderSurface = null;
        }
        if (_updateTimer != null) {
            _updateTimer.cancel();
        }

        videoManager.leaveVideoSessionFromInCallActivity(CallEndReason.LOCAL_HUNGUP);
        showToast(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(this));

        stopService(new Intent(this, HLClient.getInstance().getInCallService()));
        finish();
        // The app hears that the call finished (its after-call screen follows); this screen, which
        // hung up, no longer listens, since it takes the event for the other side's hang-up.
        unregisterFromEventBus();
        EventBus.getDefault().postSticky(new CallFinishedEvent(reason));
    }

    /**
     * The ActionBarState getters read live state from the camera controller, this activity's flag
     * and the gesture router, so the action bar always shows the current values.
     */
    @Override
    public boolean isTorched() {
        return cameraController.isTorched();
    }

    @Override
    public boolean isShowingDebugStats() {
        return isShowDebugStats;
    }

    @Override
    public TelestrationColor getCurrentTelestrationColor() {
        return gestureRouter.getColor();
    }

    @Override
    public TelestrationTool getCurrentTelestrationTool() {
        return gestureRouter.getTool();
    }

    @Override
    public boolean isTelestrationEnabled() {
        return gestureRouter.isTelestrationEnabled();
    }

    /**
     * The disabled-feature set already in the session is run through the same handler as a live
     * update, so the once-only upgrade alert also covers a resumed call.
     */
    private void checkForDisabledFeatures() {
        Timber.d("ANDR-854 disabledFeatures: %s",
            videoManager.getGssSessionState().getDisabledFeatures());
        Optional.ofNullable(videoManager.getGssSessionState())
            .map(GssSessionState::getDisabledFeatures)
            .ifPresent(disabledFeatureSet -> {
                if (!disabledFeatureSet.isEmpty()) {
                    handleDisabledFeaturesUpdatedEvent(
                        new DisabledFeaturesUpdatedEvent(disabledFeatureSet));
                }
            });
    }

    /**
     * The argument list resolves to the (int, int) overload rather than the varargs one, so this
     * shows the plain string with a long duration.
     */
    public void showToast(int stringResourceId) {
        showToast(stringResourceId, Toast.LENGTH_LONG);
    }

    /**
     * Formats the string resource with the given arguments, then shows it through the String
     * overload.
     */
    protected void showToast(int stringResourceId, Object... formatArgs) {
        String str = getString(stringResourceId, formatArgs);
        showToast(str);
    }

    /**
     * Cancels the previous toast before showing the new one, and shows nothing while the activity
     * is finishing.
     */
    protected void showToast(String str) {
        if (mToast != null) {
            mToast.cancel();
        }
        if (!isFinishing()) {
            mToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
            mToast.show();
        }
    }

    protected void showToast(int messageResourceId, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }
        if (!isFinishing()) {
            mToast = Toast.makeText(this, getString(messageResourceId), duration);
            mToast.show();
        }
    }

    protected boolean supportsAnonymousLogin() {
        return true;
    }
}
