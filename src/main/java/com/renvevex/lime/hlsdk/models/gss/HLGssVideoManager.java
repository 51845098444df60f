/*
 * Runs one assisted video call as a process-wide singleton. It connects to the GSS session server,
 * authenticates, then joins; once the session is ready it keeps a local GssSessionState in step
 * with the server and starts the video stream service. Outgoing changes are built as
 * GssStateCommand objects and sent through updateState. Incoming commands go through a
 * GssStateChangeProcessor into handleStateChange, and the on* listener callbacks then turn each
 * change into EventBus events, lock resets, resource downloads or video toggles. The isLeaving
 * flag, set by leave and cleared by setSessionData, makes every pending asynchronous step stop or
 * shut the client down instead of moving on.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SizeF;
import android.util.SparseArray;

import com.google.ar.core.Anchor;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;
import com.renvevex.libballyhooj.gss.models.state.Feature;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener;
import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokService;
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
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Renderable;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.Maps;
import java8.util.Optional;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class HLGssVideoManager extends HLGssClient implements GssSessionStateChangedListener, HLVideoServiceListener, OrderedGssStateChangeHandler, ARCameraDelegate {

    /**
     * Shared instance, created lazily by getInstance; isCameraControlsAvailable reads schema and
     * document mode through it rather than through this.
     */
    private static HLGssVideoManager sInstance = null;

    /**
     * Receives call outcomes (ready, failed, ended, screen captured). Most handlers use it without
     * a null check, so setSessionData must run before the GSS callbacks that report outcomes.
     */
    private HLCallDelegate hlCallDelegate;
    /**
     * Held weakly so the manager does not keep the caller's Context alive; setContext must run
     * before getContext, and get() may return null once the Context is collected.
     */
    private WeakReference<Context> context;
    /**
     * Created in gssSessionReady with the ready revision and dropped in leaveVideoSession; while
     * it is null, incoming single and batch state changes are refused by returning false.
     */
    GssStateChangeProcessor mGssStateChangeProcessor = null;

    /**
     * The participant whose device id equals this device's id, chosen by
     * setLocalParticipantIfMatch; role, lock and camera checks all key off its participant id.
     */
    private StateParticipant mLocalParticipant;
    /**
     * Local and remote media stream ids, used only below schema 3; from schema 3 each
     * participant's stream id lives in the shared GSS state.
     */
    private String mLocalStreamId;
    private String mRemoteStreamId;
    /**
     * User id that is accepted from the reception guest list right after a successful join; null
     * turns the auto-accept off.
     */
    private String mAutoAcceptId;
    private VideoStreamService mVideoStreamService;
    /**
     * True while a full getState request is in flight; it blocks a second refresh and makes
     * canProcessCommands return false.
     */
    private boolean mRefreshingState;
    /**
     * Recording settings returned by the server; read by isLocalParticipantOrganizer and
     * getRecordingPolicy, and cleared by shutdownGssClient.
     */
    private Organizer organizer;

    /**
     * Starts at the device's maximum profile; DEFAULT_CALL_PROFILE is what onCallReadyForVideo
     * proposes to the session.
     */
    private CallProfile mCurrentCallProfile;
    private final static CallProfile DEFAULT_CALL_PROFILE = CallProfile.HIGH;

    private HLCall sessionData;
    /**
     * Local freeze tracking, updated by onFreezeChanged only below schema 4 and read by
     * isFreezing.
     */
    private FrozenState frozenState = FrozenState.NOT_FROZEN;
    /**
     * Set by the first decoded video frame and cleared when the video session is left.
     */
    private boolean mFirstFrameReceived = false;
    /**
     * The single bitmap slot shared by photo modes and document pages, tagged with its server
     * resource id so later state changes can tell whether it is already present.
     */
    private GssResource<Bitmap> mCurrentResource;
    /**
     * Last list returned by getResources; the reference is replaced, not filled in place.
     */
    private List<Resource> mResources = new ArrayList<>();

    /**
     * Resource ids with a getResource request still running; deviceNeedsResourceForDocSharing
     * checks it so the same page is not fetched twice at once. Cleared when a session becomes
     * ready.
     */
    private Set<String> mResourcesBeingDownloaded = new HashSet<>();

    /**
     * Set by leave and reset by setSessionData; authentication, join, connect and incoming state
     * handlers check it so a call being torn down does not continue.
     */
    private boolean isLeaving = false;

    /**
     * Synchronized so two threads asking at once share one instance.
     */
    public static synchronized HLGssVideoManager getInstance() {
        if (sInstance == null) {
            sInstance = new HLGssVideoManager();
        }
        return sInstance;
    }

    /**
     * Starts at the device's maximum call profile with an identity photo transform; the inverse of
     * an identity matrix is itself, so a clone fills the inverse.
     */
    public HLGssVideoManager() {
        mCurrentCallProfile = DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile();
        mLockManager = new LockManager(HLGssVideoManager.this);
        photoTransformationMatrix = new float[16];
        invertedPhotoTransformationMatrix = new float[16];
        Matrix.setIdentityM(photoTransformationMatrix, 0);
        invertedPhotoTransformationMatrix = photoTransformationMatrix.clone();
    }

    /**
     * Throws NullPointerException if setContext was never called; returns null after the weakly
     * held Context is collected.
     */
    public Context getContext() {
        return context.get();
    }

    /**
     * Relays GSS stream events for telestration; created once per manager instance with this as
     * its owner.
     */
    public TelestrationCommunicator getTelestrationCommunicator() {
        return telestrationCommunicator;
    }

    // CALL MANAGEMENT BEGIN

    public void setSessionData(HLCall sessionData, HLCallDelegate hlCallDelegate) {
        // Clears isLeaving so a new call can start after an earlier leave, and builds the session
        // auth before connecting, since connectToGss returns at once when the auth is null.
        Timber.d("andr-2061 setSessionData");
        this.sessionData = sessionData;
        this.hlCallDelegate = hlCallDelegate;
        this.isLeaving = false;
        mGssSessionAuth = new GssSessionAuth(sessionData.getSessionToken(), sessionData.getGssUrl());
        connectToGss();
    }

    public void setContext(Context context) {
        Timber.d(">>>>>> setContext: " + context);

        // Wrapped in a WeakReference on every call, so only the last Context given is kept.
        this.context = new WeakReference<>(context);
    }

    public LockManager getLockManager() {
        return mLockManager;
    }

    public HLCallDelegate getHlCallDelegate() {
        return hlCallDelegate;
    }

    /**
     * True once the branding callback in gssSessionReady has stored the ready info.
     */
    public boolean isInCall() {
        return mGssSessionReadyInfo != null;
    }

    /**
     * NullClient stands in when no real connection exists, so both null and that type mean not
     * connected.
     */
    public boolean isConnectedToGss() {
        return mGssClient != null && !(mGssClient instanceof NullClient);
    }

    @Override
    public void connectToGss() {
        // The connection result comes back later through onGssClientConnected, which starts
        // authentication; this call only creates and connects a client.
        Timber.d("andr-2061 connecting to GSS on: %s", this);

        // No auth means setSessionData has not run or leaveVideoSession cleared it; nothing can be
        // sent without a token.
        if (mGssSessionAuth == null) {
            Timber.w("andr-2061 failed to connect to GSS: session auth is null");
            return;
        }

        // A leave has begun, so a reconnect attempt must not revive the session.
        if (isLeaving) {
            Timber.d("andr-2061 we are aborting this session");
            return;
        }

        ConnectionConfiguration configuration = super.createConnectionConfigurationFromUrl();

        // Only creates a client when the current one is not active, so repeated calls while
        // connected do not open a second connection.
        if (!isActive()) {
            isLeaving = false;
            mGssClient = new GssClient(configuration);
            Timber.d(">>>>>>> new GssClient: %s", mGssClient);
            mGssClient.setGssClientDelegate(this);
            ((GssClient) mGssClient).connect();
        }
    }

    /**
     * Authenticates with the GSS token, the organization token and this device's id. On success it
     * joins with the local display name and avatar unless a leave started meanwhile, in which case
     * it shuts the client down instead. Either success branch yields true to the next step in the
     * chain.
     */
    private Deferred authenticate(String gssToken, String orgToken, String clientId) {
        Deferred authenticationDeferred = _authenticate(gssToken, orgToken, clientId);
        authenticationDeferred.addBlocks(
                o1 -> {
                    if (!isLeaving) {
                        Timber.d("andr-2086 GSS authenticate successful");
                        join(sessionData.getLocalUserDisplayName(), sessionData.getLocalUserAvatarUrl());
                        return true;
                    }

                    Timber.d(">>>>>>> we're aborting");
                    shutdownGssClient();
                    return true;
                },
                e -> onAuthenticateFailed(e)
        );

        return authenticationDeferred;
    }

    /**
     * Logs, prints the stack trace and reports failure to the delegate; the error is not rethrown
     * and no leave is started here.
     */
    Object onAuthenticateFailed(Throwable e) {
        Timber.e(e, "Error authenticating gss");
        e.printStackTrace();
        hlCallDelegate.onCallFailed("Error authenticating gss");

        return false;
    }

    /**
     * Joins with the call's request id. On success it stores the join response and, when an
     * auto-accept id is set, accepts the matching guest from the reception list. Example: guests
     * [A, B] with auto-accept id B sends one accept for B and returns that accept's Deferred as
     * the callback result; with no match it returns true.
     */
    private Deferred join(String name, String avatarUrl) {
        Deferred joinDeferred = _join(name, avatarUrl, sessionData.getRequestId());
        joinDeferred.addBlocks(
                o1 -> {
                    // The client was shut down while the join was pending, so the response is
                    // dropped without being stored.
                    if (!isActive()) {
                        Timber.w("andr-2086 got callback for join, but GssClient is null");
                        return false;
                    }

                    if (!isLeaving) {
                        Timber.d("andr-2086 GSS join successful: %s", ((GssSessionJoinResponse) o1).getCallId());
                        mGssSessionJoinResponse = ((GssSessionJoinResponse) o1);

                        Deferred ad = null;

                        List<ReceptionUser> guests;
                        if (this.mAutoAcceptId != null) {
                            guests = this.mGssSessionJoinResponse.getGuests();
                            // All guests are scanned; if more than one matches, each gets an
                            // accept and only the last accept's Deferred is kept.
                            if (guests != null && !guests.isEmpty()) {

                                for (int i = 0; i < guests.size(); ++i) {
                                    String autoAcceptParticipantId = guests.get(i).getUserId();
                                    if (TextUtils.equals(this.mAutoAcceptId, autoAcceptParticipantId)) {
                                        ad = this.mGssClient.receptionAccept(this.mParticipantToken, autoAcceptParticipantId);
                                    }
                                }

                            }
                        }

                        if (ad != null) {
                            return ad;
                        }

                        return true;
                    }

                    // A leave began during the join, so the fresh membership is left again at
                    // once.
                    Timber.d(">>>>>>> aborting from join");
                    leave();

                    return false;

                },
                e -> onJoinFailed(e)
        );

        return joinDeferred;
    }

    /**
     * Leaves first, then posts a failed GssSessionJoinedEvent carrying the error, then tells the
     * delegate.
     */
    Object onJoinFailed(Throwable e) {
        Timber.e(e, "Error joining GSS");
        leave();
        EventBus.getDefault().post(new GssSessionJoinedEvent(false, e));
        hlCallDelegate.onCallFailed("Error authenticating gss");

        return false;
    }

    /**
     * Returns null when there is no client or a leave is already running, so repeated calls do
     * nothing. Otherwise it marks the manager as leaving and shuts the client down on a one-shot
     * timer: 300 ms after a successful leave request, 1000 ms after a failed one, and 1000 ms when
     * there is no participant token to send a leave with. Only the token case returns a Deferred.
     */
    public Deferred leave(){
        Timber.d("andr-2086 leave");

        if (mGssClient == null) {
            return null;
        }

        if (isLeaving) {
            return null;
        }

        isLeaving = true;

        // The task cancels its own Timer after shutting down so the timer thread ends after this
        // single run.
        final Timer timer = new Timer();
        final TimerTask leaveGssTimer = new TimerTask() {
            @Override
            public void run() {
                shutdownGssClient();
                timer.cancel();
            }
        };

        // With a participant token the server is told about the leave first; the shutdown delay is
        // scheduled from the client's runBlock once the leave succeeds.
        if (mParticipantToken != null) {
            Deferred _l = _leave();

            _l.addBlocks(
                    o -> {
                        mGssClient.runBlock(new BasicBlock() {
                            @Override
                            public Object run() throws Exception {
                                timer.schedule(leaveGssTimer, 300);
                                return true;
                            }
                        });

                        return true;

                    },
                    e -> onLeaveFailed(timer, leaveGssTimer, e)
            );
            return _l;
        }
        else {
            mGssClient.runBlock(new BasicBlock() {
                @Override
                public Object run() throws Exception {
                    timer.schedule(leaveGssTimer, 1000);
                    return true;
                }
            });
        }

        return null;
    }

    /**
     * A failed leave still shuts the connection down, after the longer 1000 ms delay.
     */
    Object onLeaveFailed(Timer timer, TimerTask leaveGssTimer, Throwable e) {
        Timber.e(e, "Error leaving GSS Session");

        mGssClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                timer.schedule(leaveGssTimer, 1000);
                return true;
            }
        });

        return false;
    }

    // CALL MANAGEMENT END


    // GSS EVENT HANDLING BEGIN

    @Override
    public boolean gssStateRefreshed(String s, String s1, GssSessionState gssSessionState, Integer revisionId) {

        // Replaces the whole local state with a server snapshot. The old feature set and document
        // sharing mode are read before the swap, so mGssSessionState must already be non-null. The
        // local participant is found again in the new state, FeaturesUpdatedEvent fires only when
        // the feature sets differ, and GssStateRefreshedEvent always fires with the previous
        // document mode.
        Timber.d("gssStateRefreshed");

        TreeSet<Feature> oldFeatures = new TreeSet<Feature>(mGssSessionState.getFeatures());
        DocSharingModes docSharingMode = mGssSessionState.getDocSharingMode();

        mGssSessionState = gssSessionState;
        Maps.forEach(mGssSessionState.getStateParticipants(), (key, value) -> setLocalParticipantIfMatch(value));

        // Comparing as TreeSets ignores order and duplicates; for example [A, B] and [B, A] count
        // as equal and fire no event. The event carries an empty old-feature list.
        if (!oldFeatures.equals(new TreeSet<>(gssSessionState.getFeatures()))) {
            fireEvent(new FeaturesUpdatedEvent(gssSessionState.getFeatures(), new ArrayList<>()), false);
        }

        fireEvent(new GssStateRefreshedEvent(docSharingMode), false);

        // The snapshot's revision is handed to the processor so its queue can be cleaned against
        // it.
        if (mGssStateChangeProcessor != null) {
            mGssStateChangeProcessor.cleanQueue(revisionId);
        }

        return false;
    }

    @Override
    public boolean gssClientStateBatchChanged(String sessionId, String clientId, String participantId,
                                              ArrayList<GssStateCommand> stateCommands, String batchId, int revisionId) {
        // Batches go straight to the processor; with no processor the batch is refused by
        // returning false.
        Timber.d("gssClientStateBatchChanged: %s", stateCommands.size());
        return (mGssStateChangeProcessor != null && mGssStateChangeProcessor.handleBatchChange(sessionId,
                clientId, participantId, stateCommands, batchId, revisionId));
    }

    @Override
    public boolean gssClientStateChanged(String sessionId, String clientId, String participantId,
                                         GssStateCommand stateCommand, int revisionId) {
        // Refused without local state, during a leave, or before the processor exists.
        return mGssSessionState != null && !isLeaving && mGssStateChangeProcessor != null &&
                mGssStateChangeProcessor.handleStateChange(sessionId, clientId, participantId,
                        stateCommand, revisionId);
    }

    /**
     * Applies one ordered command to the local state. The state is given this as its listener, so
     * the on* callbacks below run for whatever the command changes.
     */
    @Override
    public void handleStateChange(String sessionId, String clientId, String participantId,
                                  GssStateCommand stateCommand, int revisionId) {

        Timber.d("ANDRSDK-374 gssClientStateChanged with revisionId: %s\n%s", revisionId, stateCommand);
        // remember whether AR telestration was enabled before applying the change so consumers
        // can be notified if it switches
        boolean ar_telestration_enabled = isArTelestrationEnabled();
        mGssSessionState.applyGssStateCommand(this, sessionId, clientId, participantId,
                stateCommand, revisionId);
        if (ar_telestration_enabled != isArTelestrationEnabled()) {
            fireEvent(new ArEnabledChangedEvent(isArTelestrationEnabled()), false);
        }
    }

    @Override
    public void handleInvalidState() {
        // Only one full refresh runs at a time; further invalid-state reports are ignored until it
        // ends.
        if (mRefreshingState) {
            return;
        }

        mRefreshingState = true;

        // The result is an Object array of the state map and the revision id; a shorter array is
        // ignored. The map is deserialized and applied through gssStateRefreshed with empty
        // session and client ids.
        mGssClient.getState(mParticipantToken).addBlocks(
                o1 -> {
                    mRefreshingState = false;

                    if (((Object[]) o1).length > 1) {
                        Map stateMap = (Map) ((Object[]) o1)[0];
                        Integer revisionId = (Integer) ((Object[]) o1)[1];
                        gssStateRefreshed("", "",
                                Deserializer.deserializeGssSessionState(stateMap),
                                revisionId);
                    }

                    return null;
                },
                e -> onRefreshStateFailed(e)
        );
    }

    /**
     * Clears the refresh flag on failure too, so incoming commands can be processed and a later
     * refresh can start.
     */
    Object onRefreshStateFailed(Throwable e) {
        mRefreshingState = false;

        return false;
    }

    @Override
    public boolean canProcessCommands() {
        return !mRefreshingState && isActive();
    }

    @Override
    public boolean onGssClientConnected() {

        // A leave began before the connection finished, so the new connection is closed instead of
        // authenticated.
        if (isLeaving) {
            Timber.d(">>>>>>> onGssClientConnected we are aborting");
            shutdownGssClient();
            return true;
        }

        Timber.d(">>>>>>> onGssClientConnected");


        // Streams and relays from an earlier connection are dropped before authenticating the new
        // one.
        mGssClient.closeAllStreams();
        telestrationCommunicator.clearAllRelayingStreams();

        authenticate(mGssSessionAuth.getGssToken(), sessionData.getUserToken(), Util.getDeviceId(getContext()));

        return true;
    }

    @Override
    public void onScreenCaptured(Bitmap bitmap) {
        // The delegate always receives the capture on the main thread; calls from other threads
        // are posted to the main Looper.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {

            new Handler(Looper.getMainLooper()).post(
                    () -> hlCallDelegate.onScreenCaptured(bitmap)
            );
            return;
        }

        hlCallDelegate.onScreenCaptured(bitmap);
    }

    @Override
    public boolean gssSessionAlertMessage(String sessionId, String participantId, String message,int revisionId) {
        // Alerts go straight to EventBus and are reported as handled.
        EventBus.getDefault().post(new GssSessionAlertEvent(message));
        return true;
    }

    @Override
    public boolean gssReceptionRequested(String sessionId, String participantId, ReceptionUser user) {
        Timber.d("gssClientReceptionRequested for user %s", user.getDisplayName());
        // Posted non-sticky, so only subscribers registered now see the request; getReceptionList
        // can post the first waiting user again later.
        fireEvent(new ReceptionRequestedEvent(user), false);
        return true;
    }

    @Override
    public boolean gssReceptionCancelled(String sessionId, String participantId, String requestId) {
        Timber.d("gssReceptionCanceled");
        // Posted sticky so a screen registered later still learns the request was cancelled.
        fireEvent(new ReceptionRequestCanceledEvent(requestId), true);
        return true;
    }

    @Override
    public boolean gssSessionReady(String sessionId, String participantId, String userId,
                                   final GssSessionReadyInfo sessionReadyInfo, final String callId) {
        // Session setup waits for branding so the in-call accent colour is set before the call is
        // shown. In the callback the ready info and call id are stored; then, if the client is
        // still active, the initial state is taken from the ready info, pending downloads are
        // forgotten, a processor starts at the ready revision, the local participant is found,
        // video starts, the delegate is told and a full state refresh is requested.
        Timber.d("gssSessionReady");
        getBrandingForCall().addCallback(

                new Callback() {
                    @Override
                    public Object cb(Object brandingResponse) throws Exception {
                        mGssSessionReadyInfo = sessionReadyInfo;
                        HLGssVideoManager.this.callId = callId;
                        if (isActive() && mGssSessionReadyInfo != null) {
                            mGssSessionState = sessionReadyInfo.getState();
                            mResourcesBeingDownloaded.clear();
                            mGssStateChangeProcessor = new GssStateChangeProcessor(HLGssVideoManager.this, sessionReadyInfo.getRevision());
                            for (Map.Entry<String, StateParticipant> participantEntry : mGssSessionState.getStateParticipants().entrySet()) {
                                setLocalParticipantIfMatch(participantEntry.getValue());
                            }

                            onCallReadyForVideo(sessionReadyInfo);
                            hlCallDelegate.onCallReady(getCallId());
                            handleInvalidState();
                        }
                        return null;
                    }
                }
        );

        return true;
    }

    @Override
    public boolean gssParticipantRejected(String sessionId, String participantId, String userId,
                                          RejectedReason reason, String code, String details) {
        Timber.d("andr-2061 gssParticipantRejected");
        // Posted sticky so a late subscriber still sees why this participant was turned away; the
        // delegate then gets the reason text and the session is left with an unknown end reason.
        fireEvent(new ParticipantRejectedEvent(sessionId, userId, reason, details), true);
        hlCallDelegate.onCallFailed(reason.toString());
        leaveVideoSession(CallEndReason.UNKNOWN);
        return true;
    }

    @Override
    public boolean gssSessionVideoEnded(String sessionId, String userId, String deviceId){
        // The server ended the video session, so the remote-hang-up leave path runs; false is
        // returned as the handled flag.
        leaveVideoSessionFromGss();

        return false;
    }

    @Override
    protected void shutdownGssClient() {
        // After the base shutdown the photo bitmap, photo transform and telestration relays are
        // cleared; the matrix reset passes false so no state command is sent over the closing
        // connection.
        Timber.d("shutdownGssClient");

        super.shutdownGssClient();

        clearGiveHelpBitmap();
        resetPhotoTransformMatrix(false);
        telestrationCommunicator.clearAllRelayingStreams();
        organizer = null;
    }

    @Override
    public boolean gssStreamClosed(String sessionId, String participantId, String streamId, String label) {
        // Stream events from GSS belong to telestration relaying and are passed on unchanged, with
        // its result as the handled flag.
        return telestrationCommunicator.gssStreamClosed(sessionId, participantId, streamId, label);
    }

    @Override
    public boolean gssStreamRequested(String sessionId, String participantId, String streamId, String label) {
        return telestrationCommunicator.gssStreamRequested(sessionId, participantId, streamId, label);
    }

    @Override
    public boolean gssStreamMessage(String sessionId, String participantId, Integer streamId, Object[] message, InputStream stream) {
        return telestrationCommunicator.gssStreamMessage(sessionId, participantId, streamId, message, stream);
    }
    // GSS EVENT HANDLING END

    // HLVideoService BEGIN

    @Override
    public void onStreamCreated(String streamId) {
        // From schema 3 the local stream id is published in the shared state, but only after the
        // mirror-X flag has been set successfully; older schemas keep the id locally and tell the
        // renderer the streams changed.
        if (getSchema() > 2) {
            setMirrorX().addBlocks(
                    r -> {
                        setOpenTokStreamId(streamId);
                        return r;
                    },
                    e -> onSetStreamIdFailed(e)
            );
        } else {
            mLocalStreamId = streamId;
            EventBus.getDefault().post(new ParticipantStreamChangedEvent());
        }
    }

    /**
     * Logs and rethrows so the failure reaches later errbacks in the chain.
     */
    static Object onSetStreamIdFailed(Throwable e) throws Exception {
        Timber.e(e, "error setting stream ID when calling onStreamCreated");
        throw (Exception) e;
    }

    @Override
    public void onStreamDestroyed() {
        // Only older schemas track the local stream id locally; it becomes an empty string, not
        // null.
        if (getSchema() < 3) {
            mLocalStreamId = "";
        }
    }

    @Override
    public void onStreamReceived(String streamId) {
        // Below schema 3 one remote stream id is shared by every remote participant in
        // getStateRenderData.
        if (getSchema() < 3) {
            mRemoteStreamId = streamId;
            EventBus.getDefault().post(new ParticipantStreamChangedEvent());
        }
    }

    @Override
    public void onFirstFrameReceived() {
        // A decoded frame proves the connection works: later stream errors reconnect again instead
        // of ending the call, and the reconnect deadline is dropped. cancelReconnectTimer also
        // recomputes the AR channel.
        mFirstFrameReceived = true;
        endCallOnError = false;
        cancelReconnectTimer();
    }

    // HLVideoService END

    public VideoStreamService getVideoStreamService() {
        return mVideoStreamService;
    }

    private void setVideoStreamService(VideoStreamService videoStreamService) {
        mVideoStreamService = videoStreamService;
    }

    public void setAutoAcceptId(String autoAcceptId) {
        mAutoAcceptId = autoAcceptId;
    }

    public String getAutoAcceptId() {
        return mAutoAcceptId;
    }

    public CallProfile getCurrentCallProfile() {
        return mCurrentCallProfile;
    }


    public boolean isFirstFrameReceived() {
        return mFirstFrameReceived;
    }

    public void setPhotoTransformationMatrix(float[] photoTransformationMatrix) {
        // Rejects anything but a 16-element 4x4 matrix; an equal matrix is ignored so no change
        // event fires for a repeat.
        if (photoTransformationMatrix == null || photoTransformationMatrix.length != 16) {
            throw new IllegalArgumentException("matrix must be non null and have 16 elements");
        }

        if (Arrays.equals(photoTransformationMatrix, this.photoTransformationMatrix)) {
            return;
        }
        internalSetPhotoTransformMatrix(photoTransformationMatrix);
    }

    public void setPhotoTransformMatrixFromGSS() {
        // Applies the matrix held in the shared state, for example when markup mode starts.
        setPhotoTransformationMatrix(mGssSessionState.getPhotoTransformationMatrix());
    }

    public float[] getPhotoTransformationMatrix() {
        // Returns a copy so callers cannot change the stored matrix.
        return photoTransformationMatrix.clone();
    }

    public float[] getInvertedPhotoTransformationMatrix() {
        // Returns the stored array itself; internalSetPhotoTransformMatrix inverts into this same
        // array, so holders see later updates.
        return invertedPhotoTransformationMatrix;
    }

    public List<Resource> getStoredResources() {
        // Read-only view of the list current at call time; getResources later swaps in a new list,
        // which this view does not follow.
        return Collections.unmodifiableList(mResources);
    }

    public Bitmap getGiveHelpBitmap() {
        if (mCurrentResource != null) {
            return mCurrentResource.getResource();
        }

        return null;
    }

    public StateParticipant getLocalParticipant() {
        return mLocalParticipant;
    }

    public List<StateParticipant> getRemoteParticipants() {
        // Every participant except the local one, in getParticipants order; empty while the local
        // participant is unknown.
        List<StateParticipant> remoteStateParticipants = new ArrayList<>();

        if (mLocalParticipant != null) {
            for (StateParticipant participant : getParticipants()) {
                if (!TextUtils.equals(participant.getParticipantId(), mLocalParticipant.getParticipantId())) {
                    remoteStateParticipants.add(participant);
                }
            }

        }

        return remoteStateParticipants;
    }

    public List<StateParticipant> getParticipants() {
        // Sorted copy of the state's participants using StateParticipant's own ordering; empty
        // when the client is not active.
        List<StateParticipant> participants = new ArrayList<>();

        if (isActive()) {
            participants = new ArrayList<>(mGssSessionState.getStateParticipants().values());
            Collections.sort(participants);
        }

        return participants;
    }

    public boolean isLocalCameraOn() {
        return isStateParticipantCameraOn(mLocalParticipant);
    }

    public boolean isStateParticipantCameraOn(StateParticipant stateParticipant) {
        // During document sharing only the helper in markup mode counts as having a camera on; in
        // photo mode the receiver counts as off; otherwise the participant's own flag decides.
        // Example: document sharing in navigation mode returns false for everyone. The participant
        // must be non-null.
        if (isDocSharing()) {
            if (!inMarkupMode() ||
                    !stateParticipant.getParticipantId().equals(getHelperId())) {
                return false;
            }
        }
        if (isPhotoMode()) {
            if (stateParticipant.getParticipantId().equals(getReceiverId())) {
                return false;
            }
        }
        return stateParticipant.isCameraOn();
    }

    public boolean isCameraControlsAvailable(){
        // Observers never get camera controls; receivers only from schema 3 while their task field
        // is live; helpers lose them in document navigation mode; every other role keeps them.
        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        if(getLocalRoleType() == RoleType.OBSERVER){
            return false;
        }
        if(getLocalRoleType() == RoleType.RECEIVER){
            if(videoManager.getSchema() < 3 || !isTaskFieldLiveStream(getLocalRoleType())){
                return false;
            }
            return true;
        }
        if(getLocalRoleType() == RoleType.HELPER && videoManager.inNavigationMode()){
            return false;
        }
        return true;
    }

    private boolean isTaskFieldLiveStream(RoleType roleType){
        // A face-to-face role always has a live field; other roles have one only while neither a
        // photo nor a document is shown.
        if(roleType == RoleType.FACE_TO_FACE){
            return true;
        }
        return !isPhotoMode() && !isDocSharing();
    }

    public boolean isParticipantCameraOn(String participantId) {

        // Below schema 3 the participant id is ignored: a local receiver is on unless pen-only
        // mode is set, and every other local role reports true.
        if (getSchema() < 3) {
            if (getLocalRoleType() == RoleType.RECEIVER) {
                return !isPenOnly();
            } else {
                return true;
            }
        }

        // From schema 3 the participant's own camera flag decides, with false for a null or
        // unknown id; unlike isStateParticipantCameraOn, photo and document modes are not
        // considered.
        if (participantId != null) {
            StateParticipant stateParticipant = getParticipantFromId(participantId);
            if (stateParticipant != null) {
                return stateParticipant.isCameraOn();
            }
        }

        return false;
    }

    private void proposeCallProfile(int callProfile) {
        // Sends the profile ordinal for the local participant, so the local participant must be
        // known.
        String participantId = mLocalParticipant.getParticipantId();
        GssStateCommand command = mGssSessionState.buildUpdateCallProfileCommand(participantId, callProfile);
        updateState(command);
    }

    private void applyCallProfile(CallProfile callProfile) {
        // Clamps the profile to the device maximum, then accepts it only when its ordinal is below
        // the current one or at most the default's. Example with ordinals: device maximum 2 and a
        // request of 3 becomes 2, which is then applied if 2 is below the current ordinal or not
        // above HIGH's. The event is sticky so later subscribers get the profile in force.
        if (callProfile == null) {
            return;
        }

        if (callProfile.getOrdinal() > DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile().getOrdinal()) {
            callProfile = DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile();
        }

        if (callProfile.getOrdinal() < mCurrentCallProfile.getOrdinal() ||
                callProfile.getOrdinal() <= DEFAULT_CALL_PROFILE.getOrdinal()) {
            mCurrentCallProfile = callProfile;
            EventBus.getDefault().postSticky(new CallProfileChanged(callProfile));
        }
    }
    // DOCUMENT SHARING BEGIN

    public Deferred documentEnter(int documentId) {
        // On success the local telestration drawing is cleared for the document; errors are logged
        // and rethrown.
        Timber.d("andr-1260 documentEnter");

        Deferred deferred = mGssClient.documentEnter(mParticipantToken, documentId);

        deferred.addBlocks(
                s -> {
                    Timber.d("andr-1212 documentEnter success");
                    TelestrationManager.getInstance().getTelestrationModel().clear();

                    return true;
                },
                e -> onDocumentEnterFailed(e));

        return deferred;
    }

    static Object onDocumentEnterFailed(Throwable e) throws Exception {
        Timber.e(e, "andr-1212 error entering document");
        throw (Exception) e;
    }

    public Deferred documentUploadPage(int pageNumber, Bitmap bmp) {
        // The page is resized and compressed to JPEG at quality 35 in memory, then uploaded under
        // the shared document's uuid; the resource id passes through unchanged to the caller.
        Timber.d("andr-1260 documentUploadPage");

        Bitmap resizedBitmap = PictureManager.getInstance().resizeForUpload(bmp);
        InputStream stream = new ByteArrayInputStream(
                PictureManager.getInstance().getJpegByteArrayFromBitmap(
                        resizedBitmap, 35));

        Deferred deferred = mGssClient
                .documentUploadPage(mParticipantToken, mGssSessionState.getDocSharingUuid(),
                                    pageNumber, stream);

        deferred.addBlocks(
                resourceId -> resourceId,
                e -> onDocumentUploadPageFailed(e));
        return deferred;
    }

    /**
     * Logs and rethrows so the caller's errbacks see the upload failure.
     */
    static Object onDocumentUploadPageFailed(Throwable e) throws Exception {
        Timber.d("error uploading document");
        throw (Exception) e;
    }

    public Deferred documentSetMarkupMode(int pageNumber, Bitmap bmp) {
        // Only works while document sharing is on. A page the server already has is switched to
        // markup directly; otherwise the page is uploaded first and the markup request is sent
        // from the upload callback, whose own result is not waited for, so the chain goes on with
        // true. Outside document sharing it returns a Deferred that logs and yields false.
        Timber.d("andr-1260 documentSetMarkupMode: %s", pageNumber);
        if (mGssSessionState != null && mGssSessionState.getDocSharingMode() != DocSharingModes.DOC_SHARING_OFF) {

            Deferred markupModeDeferred;
            if (gssAlreadyHasPage(pageNumber)) {
                markupModeDeferred = mGssClient.documentSetMarkupMode(mParticipantToken,
                                                                      mGssSessionState.getDocSharingUuid(),
                                                                      pageNumber);
            } else {
                markupModeDeferred = documentUploadPage(pageNumber, bmp);
                markupModeDeferred.addCallback(new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        mGssClient.documentSetMarkupMode(mParticipantToken,
                                mGssSessionState.getDocSharingUuid(),
                                pageNumber);
                        return true;
                    }
                });
            }

            markupModeDeferred.addErrback(new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    Timber.e(throwable, "andr-1212 error setting document mode to markup");
                    throw (Exception) throwable;
                }
            });

            return markupModeDeferred;

        } else {
            return mGssClient.runBlock(new BasicBlock() {
                @Override
                public Object run() throws Exception {
                    Timber.e("unexpected state");
                    return false;
                }
            });
        }
    }

    private boolean gssAlreadyHasPage(int pageNumber) {
    // True only while document sharing is on and the server's page table has an entry for this
    // page number.
    return mGssSessionState != null && mGssSessionState.getDocSharingMode() != DocSharingModes.DOC_SHARING_OFF &&
           mGssSessionState.getDocSharingPages().get(pageNumber) != null;
  }

    public void documentSetNavigationMode() {
        // Fire-and-forget: success is only logged and failures are rethrown into the chain, which
        // nothing else here observes.
        Timber.d("andr-1260 documentSetNavigationMode");
        Deferred documentSetNavigationModeDeferred = mGssClient.documentSetNavigationMode(mParticipantToken,
                mGssSessionState.getDocSharingUuid());

        documentSetNavigationModeDeferred.addBlocks(
                s -> {
                    Timber.d("andr-1212 documentSetNavigationMode success");
                    return true;
                },
                e -> onDocumentSetNavigationModeFailed(e));
    }

    static Object onDocumentSetNavigationModeFailed(Throwable e) throws Exception {
        Timber.e(e, "andr-1212 error entering navigation mode");
        throw (Exception) e;
    }

    private void documentPageReady(int pageNumber) {
        // Tells the server this device has the page ready to show; called after a page image has
        // been downloaded and decoded.
        Timber.d("andr-1260 documentPageReady: %s", pageNumber);

        Deferred _documentPageDeferred = mGssClient.documentPageReady(mParticipantToken,
                mGssSessionState.getDocSharingUuid(), pageNumber);

        _documentPageDeferred.addBlocks(
                s -> {
                    Timber.d("andr-1260 documentPageReady success: %s", pageNumber);
                    return true;
                },
                e -> onDocumentPageReadyFailed(e));
    }

    static Object onDocumentPageReadyFailed(Throwable e) throws Exception {
        Timber.d("error setting page ready");
        throw (Exception) e;
    }

    public Deferred documentExit() {
        // On success the local drawing is cleared and the photo transform goes back to identity
        // locally without sending a state command.
        Deferred deferred = mGssClient.documentExit(mParticipantToken, mGssSessionState.getDocSharingUuid());

        deferred.addBlocks(
                s -> {
                    TelestrationManager.getInstance().getTelestrationModel().clear();
                    resetPhotoTransformMatrix(false);
                    return true;
                },
                e -> onDocumentExitFailed(e));

        return deferred;
    }

    static Object onDocumentExitFailed(Throwable e) throws Exception {
        Timber.d("error exiting document");
        throw (Exception) e;
    }

    // DOCUMENT SHARING END

    public void telestrationUndo() {
        // The lock manager's pending lock sessions are pushed first and the undo request is made
        // only after that succeeds, from a callback whose result is the undo's Deferred; failures
        // anywhere in the chain are logged and absorbed.
        Timber.d("andr-1348 telestrationUndo");

        Deferred telestrationLockDeferred = mLockManager.pushTelestrationLockSessions();

        telestrationLockDeferred.addCallback(
                new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        return mGssClient.telestrationUndo(mParticipantToken);
                    }
                }
        );

        telestrationLockDeferred.addBlocks(
                new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        Timber.d("andr-1348 telestration was undone");
                        return true;
                    }
                },
                e -> onTelestrationUndoFailed(e));
    }

    /**
     * Returns false instead of rethrowing, so the failed undo ends quietly.
     */
    static Object onTelestrationUndoFailed(Throwable e) {
        Timber.e("Error undoing telestration");
        return false;
    }

    public void telestrationClearAll() {
        // Does nothing when there is no client; success and failure are only logged.
        Timber.d("andr-1390 telestrationClearAll");
        if (mGssClient == null) {
            return;
        }

        Deferred telestrationClearAllDeferred = mGssClient.telestrationClearAll(mParticipantToken);
        telestrationClearAllDeferred.addBlocks(
                new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        Timber.d("andr-1390 telestration cleared");
                        return true;
                    }
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e("Error clearing all telestrations");
                        return false;
                    }
                });

    }

    public Deferred getRecordingSettings(){
        // Returns null without a client. On success the returned Organizer is cached for the
        // organizer and recording-policy checks and passed on; failures yield false.
        if(mGssClient == null){
            return null;
        }
        Deferred deferred = mGssClient.getRecordingSettings(mParticipantToken);
        deferred.addBlocks(
                new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        organizer = (Organizer) o;
                        return organizer;
                    }
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e("Error getting recording settings");
                        return false;
                    }
                }
        );

        return deferred;
    }

    public void setRecordingSettings(boolean enabled){
        // Does nothing without a client; the server's reply is an updated Organizer that replaces
        // the cached one.
        if(mGssClient == null){
            return;
        }
        Deferred setRecordingSettingsDeferred = mGssClient.setRecordingSettings(mParticipantToken, enabled);
        setRecordingSettingsDeferred.addBlocks(

                new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        organizer = (Organizer) o;
                        return true;
                    }
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e("Error setting recording settings");
                        return false;
                    }
                }
        );
    }

    public Deferred getBrandingForCall(){
        // Fetches the organizer id, parses it as an integer and requests that user's branding,
        // whose accent colour becomes the in-call colour. A parse or lookup failure is logged and
        // replaced with a Deferred yielding true; for example an id of "42" loads branding for 42,
        // while an id that is not a number skips branding.
        if(mGssClient != null) {
            final Deferred organizerIdDeferred = mGssClient.getSessionOrganizerId(mParticipantToken);
            organizerIdDeferred.addBlocks(
                    new Callback() {
                        @Override
                        public Object cb(Object result) throws Exception {
                            try {
                                Deferred brandingDeferred = HLClient.getInstance().getHLGaldrClient().getUserBranding(Integer.parseInt((String) result));
                                brandingDeferred.addCallback(
                                        new Callback() {
                                            @Override
                                            public Object cb(Object o) throws Exception {
                                                ThemeManager.getInstance().setInCallColor(((BrandingV421) o).getAccentColor());
                                                return o;
                                            }
                                        }
                                );
                                return brandingDeferred;
                            } catch (Exception e) {
                                Timber.e(e, "error getting organizer ID or branding");
                                return mGssClient.runBlock(new BasicBlock() {
                                    @Override
                                    public Object run() throws Exception {
                                        return true;
                                    }
                                });
                            }
                        }
                    },
                    new Errback() {
                        @Override
                        public Object eb(Throwable throwable) throws Exception {
                            Timber.e("Error getting organizer id");
                            return false;
                        }
                    }
            );
            return organizerIdDeferred;
        }
        else{
            return mGssClient.runBlock(new BasicBlock() {
                @Override
                public Object run() throws Exception {
                    return true;
                }
            });
        }
    }

    public void changeToRole(RoleType roleType) {
        // Sends a role change for the local participant only.
        GssStateCommand command = mGssSessionState.buildUpdateRoleCommand(roleType, mLocalParticipant.getParticipantId());
        updateState(command);
    }

    public void setCoopRoles(String helperId, String receiverId) {
        // Assigns the helper and receiver participant ids in one command.
        GssStateCommand command = mGssSessionState.buildUpdateCoopRolesCommand(helperId, receiverId);
        updateState(command);
    }

    public void freezeField(boolean enabled) {
        // Turning freeze on enters the freeze photo mode. If that fails and the state still shows
        // no photo mode, the exit path runs as if freeze had just ended, restoring video and
        // notifying the UI. Turning it off requests photo mode off.
        if (enabled) {
            Deferred freezeDeferred = initiatePhotoMode(PhotoModes.PHOTO_MODE_FREEZE);

            freezeDeferred.addBlocks(
                    new Callback() {
                        @Override
                        public Object cb(Object o) throws Exception {
                            return true;
                        }
                    },
                    new Errback() {
                        @Override
                        public Object eb(Throwable throwable) throws Exception {
                            Timber.e(throwable, "initiated freeze photo mode failed.");

                            if(mGssSessionState != null && !mGssSessionState.isPhotoMode()) {
                                onPhotoModeExited(PhotoModes.PHOTO_MODE_FREEZE, true);
                            }

                            return false;
                        }
                    }
            );
        } else {
           updateUsePhotoMode(PhotoModes.PHOTO_MODE_OFF);
        }
    }

    public void updatePhotoArMetaData(ARMetaData arMetaData) {
        // The metadata is kept locally with a fresh timestamp, then its projection and pose
        // matrices are published in the shared state; null input is ignored.
        if (arMetaData == null) {
            return;
        }

        setArMetaData(arMetaData);
        PhotoArMetaData photoArMetaData = new PhotoArMetaData(arMetaData.getProjectionMatrix(),
                                                              arMetaData.getPoseMatrix(),
                                                              false,
                                                              false);
        GssStateCommand command = mGssSessionState.buildUpdatePhotoArMetaDataCommand(photoArMetaData);
        updateState(command);
    }

    public void localFieldPaused(boolean paused) {
        // Pen-only mode in the shared state stands for the local field being paused.
        GssStateCommand command = mGssSessionState.buildUpdatePenOnlyCommand(paused);
        updateState(command);
    }

    private Deferred updateUsePhotoState(Integer usePhotoState) {
        // A command is sent only when the state changes; asking for the current value yields an
        // error Deferred. Example: state 2 and a request for 2 fails with an invalid transition,
        // while a request for 3 is sent.
        if (mGssSessionState.getUsePhotoState() != usePhotoState) {
            GssStateCommand command = mGssSessionState.buildUpdateUsePhotoCommand(usePhotoState);
            return updateState(command);
        } else {
            return mGssClient.raiseError(new IllegalStateException("Invalid transition!"));
        }
    }

    private Deferred initiatePhotoMode(PhotoModes mode) {
        // Schema 4 and up has a photo mode field; older schemas only know the use-photo state,
        // where 1 starts photo use.
        if (getSchema() >= 4) {
            return updateUsePhotoMode(mode);
        } else {
            return updateUsePhotoState(1);
        }
    }

    private Deferred updateUsePhotoMode(PhotoModes mode) {
        Deferred deferred;
        // A mode already on is turned off first, and the new mode is requested only in the
        // callback after the off command succeeds. Example: switching from freeze to the other
        // mode sends off, then the new mode; asking for off sends only off.
        if (mGssSessionState.getPhotoMode() != PhotoModes.PHOTO_MODE_OFF) {
            Timber.d("ANDR-847 updateUsePhotoMode but turn off first: %s", mGssSessionState.getPhotoMode());
            GssStateCommand offCommand = mGssSessionState.buildUpdatePhotoModeCommand(PhotoModes.PHOTO_MODE_OFF);
            deferred = updateState(offCommand);
            if (mode != PhotoModes.PHOTO_MODE_OFF) {
                deferred.addCallback(new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        // photo mode has been turned off; now request the new mode
                        Timber.d("ANDR-847 photo mode should be off now: %s", mGssSessionState.getPhotoMode());
                        GssStateCommand command = mGssSessionState.buildUpdatePhotoModeCommand(mode);
                        return updateState(command);
                    }
                });
            }
        } else {
            // With photo mode already off, off maps to use-photo state 0, which fails if the state
            // is already 0; freeze and the other photo mode are set directly; any other value
            // yields false.
            switch (mode) {
                case PHOTO_MODE_OFF:
                    deferred = updateUsePhotoState(0);
                    break;
                case PHOTO_MODE_FREEZE:
                case PHOTO_MODE_GHOP:
                    GssStateCommand command = mGssSessionState.buildUpdatePhotoModeCommand(mode);
                    deferred = updateState(command);
                    break;
                default:
                    deferred = mGssClient.runBlock(new BasicBlock() {
                        @Override
                        public Object run() throws Exception {
                            Timber.w("unexpected photo mode");
                            return false;
                        }
                    });
                    break;
            }
        }
        return deferred;
    }

    public void updateUsePhotoUri(String photoUri) {
        // Sends the photo uri as a state command; the local copy is not changed here.
        GssStateCommand command = mGssSessionState.buildUpdatePhotoUriCommand(photoUri);
        updateState(command);
    }

    public void exitPhotoMode() {
        // Initiator and uri are cleared locally first, so the local state stops naming this device
        // as initiator before the server answers. The mode-off and state-0 commands are sent one
        // after the other without waiting for each other, then the matrix is reset locally.
        mGssSessionState.setUsePhotoInitiator("");
        mGssSessionState.setUsePhotoUri("");
        clearGiveHelpBitmap();
        updateUsePhotoMode(PhotoModes.PHOTO_MODE_OFF);
        updateUsePhotoState(0);

        resetPhotoTransformMatrix(false);
    }

    private void onPhotoModeExited(PhotoModes type, boolean justInitiated) {
        // Needs a video service. Video comes back unless the local helper is in pen-only mode, and
        // only if the local camera counts as on; then a PhotoResourceEvent for stage 0 tells the
        // UI the photo is gone.
        if (getVideoStreamService() != null) {
            if (isPenOnly() && getLocalRoleType() == RoleType.HELPER) {
            } else {
                if (isLocalCameraOn()) {
                    enableVideo();
                }
            }


            fireEvent(new PhotoResourceEvent(type,0, justInitiated), false);
        }
    }

    public void turnOffCamera() {
        // Errors are logged and absorbed; the local camera flag changes only when the server's
        // state change arrives.
        updateState(mGssSessionState.buildUpdateCameraStatusCommand(mLocalParticipant.getParticipantId(), false)).addErrback(e -> onTurnOffCameraFailed(e));
    }

    /**
     * Returns false instead of rethrowing so the caller is not interrupted.
     */
    static Object onTurnOffCameraFailed(Throwable e) {
        Timber.e(e, "Error turning off camera");
        return false;
    }

    public void turnOnCamera() {
        updateState(mGssSessionState.buildUpdateCameraStatusCommand(mLocalParticipant.getParticipantId(), true)).addErrback(e -> onTurnOnCameraFailed(e));
    }

    static Object onTurnOnCameraFailed(Throwable e) {
        Timber.e(e, "Error turning on camera");
        return false;
    }

    public void enableVideo() {
        // Does nothing without a video service; receivers are held back while a photo or document
        // is shown.
        if (getVideoStreamService() != null) {

            if (getLocalRoleType().equals(RoleType.RECEIVER) && (isPhotoMode() == true || isDocSharing() == true)) {
                // Don't allow receivers to enable video if showing a photo or in doc sharing
                Timber.d("andrsdk-147 no no no");
            }

            else {
                getVideoStreamService().enableVideo();
            }

        }
    }

    public void disableVideo() {
        // Does nothing without a video service.
        if (getVideoStreamService() != null) {
            getVideoStreamService().disableVideo();
        }
    }

    private void setOpenTokStreamId(String key) {
        // Publishes the local media stream id in the shared state, where schema 3 and up renderers
        // read it.
        Timber.d("andr-880 setOpenTokStreamId: " + key + " for " + getLocalParticipant().getParticipantId());
        GssStateCommand command = mGssSessionState.buildUpdateOpenTokStreamIdCommand(mLocalParticipant.getParticipantId(), key);
        updateState(command);
    }

    private Deferred setMirrorX() {
        // Always sets mirror X to true for the local participant; onStreamCreated waits on this
        // before publishing the stream id.
        GssStateCommand command = mGssSessionState.buildUpdateMirrorXCommand(mLocalParticipant.getParticipantId(), true);
        return updateState(command);
    }

    public void setMirrorY(boolean flipMirrorY) {
        GssStateCommand command = mGssSessionState.buildUpdateMirrorYCommand(mLocalParticipant.getParticipantId(), flipMirrorY);
        updateState(command);
    }

    public Deferred setCameraType(CameraType cameraType) {
        // The camera type is sent as its enum string, and the returned Deferred lets callers wait
        // on it.
        Timber.d("andr-1775 setCameraType: %s", cameraType);
        GssStateCommand command = mGssSessionState.buildUpdateCameraTypeCommand(mLocalParticipant.getParticipantId(), cameraType.toString());
        return updateState(command);
    }

    public void updateViewWindow(int width, int height) {
        // The local participant's view window is set at once, so aspect-ratio math sees it before
        // the server echoes the change. Example: 1280 by 720 is stored as {1280, 720}.
        float[] viewWindow = {width , height};

        Timber.d("updating view window to %sx%s on schema %s", width, height, getSchema());
        mLocalParticipant.setViewWindow(viewWindow);
        GssStateCommand command = mGssSessionState.buildUpdateViewWindowCommand(mLocalParticipant.getParticipantId(), width, height);
        updateState(command);
    }

    public Deferred updatePhotoTransformMatrix(float[] matrix) {
        // Compares with the matrix in the shared state, not the local copy, and returns an
        // already-resolved true when they match. The local matrix from before the call is kept so
        // a rejected update can be rolled back.
        float[] oldMatrix = getPhotoTransformationMatrix();

        if (Arrays.equals(matrix, mGssSessionState.getPhotoTransformationMatrix())) {
            return mGssClient.runBlock(() -> true);
        }

        GssStateCommand photoMatrixCommand = mGssSessionState.buildUpdatePhotoTransformMatrixCommand(matrix);
        Deferred updatePctDeferred = updateState(photoMatrixCommand);
        updatePctDeferred.addCallback(r -> {
            Timber.d("andr-1419 successful matrix update");
            return null;
        });

        updatePctDeferred.addErrback(e -> onUpdatePhotoTransformMatrixFailed(oldMatrix, e));

        return updatePctDeferred;
    }

    Object onUpdatePhotoTransformMatrixFailed(float[] oldMatrix, Throwable e) {
        // Rolls the local matrix back, reports a pan-zoom lock denial when the server called the
        // change invalid, and invalidates local lock sessions; returns false instead of
        // rethrowing.
        Timber.e(e,"andrsdk-342 error updating photo transform matrix.");
        setPhotoTransformationMatrix(oldMatrix);
        if (BallyhooExceptionDB.getErrorCode(e) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(getLocalParticipant(), PhotoLockType.PAN_ZOOM));
        }

        mLockManager.invalidateLockSessions(true);
        return false;
    }



    public Deferred updateIsArCapable(boolean isArCapable) {
        // Publishes whether the local device can do AR; callers may wait on the result.
        GssStateCommand command = mGssSessionState.buildUpdateArCapableCommand(mLocalParticipant.getParticipantId(), isArCapable);
        return updateState(command);
    }

    // GSS CLIENT CALLS BEGIN
    /*
        Sends a state command to GSS and returns its Deferred.
        A null command (not supported by this schema) results in an error.
    */
    public Deferred updateState(GssStateCommand gssStateCommand) {
        if (gssStateCommand == null) {
            return mGssClient.raiseError(new IllegalStateException("Trying to send null command. Probably because this schema does not support the command"));
        }
        return mGssClient.updateState(mParticipantToken, gssStateCommand);
    }

    public Deferred runBlock(BasicBlock basicBlock) {
        // Gives callers a Deferred for local work without a server request, as this class does
        // when it has nothing to send.
        return mGssClient.runBlock(basicBlock);
    }

    /*
     package-private
    */
    Deferred updateBatchState(List<GssStateCommand> gssStateCommands) {
        // Sends several commands in one batch with the local participant token.
        return mGssClient.updateBatchState(mParticipantToken, gssStateCommands);
    }

    public Deferred getState() {
        // Raw full-state request; unlike handleInvalidState it does not apply the result or set
        // the refresh flag.
        return mGssClient.getState(mParticipantToken);
    }

    public StateRenderData getStateRenderData() {
        // Builds what the renderer needs from the current state; null when there is none. Each
        // participant gets a role: face-to-face for everyone if the local role is face-to-face,
        // otherwise helper, receiver or observer by matching the state's ids. Cameras count as off
        // during document sharing except for the helper in markup mode. Below schema 3 the local
        // stream id is applied to the local entry and the one remote id to all others. The local
        // participant must be known.
        StateRenderData stateRenderData = null;

        if (mGssSessionState != null) {
            List<StateRenderData.RenderParticipant> allRenderParticipants = new ArrayList<>();
            List<StateParticipant> allParticipants = getParticipants();

            StateRenderData.RenderParticipant localRenderParticipant = null;

            for (StateParticipant stateParticipant : allParticipants) {
                RoleType roleType;
                if (getLocalRoleType() == RoleType.FACE_TO_FACE) {
                    roleType = RoleType.FACE_TO_FACE;
                } else if (Objects.equals(getHelperId(), stateParticipant.getParticipantId())) {
                    roleType = RoleType.HELPER;
                } else if (Objects.equals(getReceiverId(), stateParticipant.getParticipantId())) {
                    roleType = RoleType.RECEIVER;
                } else {
                    roleType = RoleType.OBSERVER;
                }

                boolean isCameraOn = stateParticipant.isCameraOn();
                if (isDocSharing()) {
                    if (!inMarkupMode() || roleType != RoleType.HELPER) {
                        isCameraOn = false;
                    }
                }

                StateRenderData.RenderParticipant renderParticipant = new StateRenderData.RenderParticipant(roleType,
                                                                        stateParticipant.getParticipantId(),
                                                                        stateParticipant.getOpenTokStreamId(),
                                                                        isCameraOn,
                                                                        stateParticipant.isMirrorX(),
                                                                        stateParticipant.isMirrorY());

                if (Objects.equals(stateParticipant.getParticipantId(), getLocalParticipant().getParticipantId())) {
                    if (getSchema() < 3) {
                        renderParticipant.setStreamId(mLocalStreamId);
                    }
                    localRenderParticipant = renderParticipant;
                } else {
                    if (getSchema() < 3) {
                        renderParticipant.setStreamId(mRemoteStreamId);
                    }
                }
                allRenderParticipants.add(renderParticipant);
            }

            // The last flag is true while a photo or document is shown instead of live video.
            stateRenderData = new StateRenderData(localRenderParticipant, allRenderParticipants,
                                                  (isPhotoMode() || isDocSharing()));
        }

        return stateRenderData;
    }

    public Deferred sendChat(String userId, String message) {
        return new Deferred();
    }

    public Deferred uploadResource(String type, String entityName, InputStream resource) {
        // Raw upload with a MIME type and entity name; no state change or caching happens here.
        return mGssClient.uploadResource(mParticipantToken, type, entityName, resource);
    }

    public Deferred uploadResourceForGHoP(String entityName, Bitmap bmp) {
        // The bitmap is resized and compressed before photo mode is entered; only after the mode
        // change succeeds is it uploaded. The uploaded bitmap becomes the current resource under
        // the returned id, so the initiator does not download its own photo again, and
        // ResourceUploadedEvent announces the id.
        Timber.d("ANDR-847 uploadResourceForGHoP");
        Bitmap resizedBitmap = PictureManager.getInstance().resizeForUpload(bmp);
        InputStream stream = new ByteArrayInputStream(
                PictureManager.getInstance().getJpegByteArrayFromBitmap(
                        resizedBitmap, 35));

        // enter photo mode first, then upload the photo
        Deferred photoModeDeferred = initiatePhotoMode(PhotoModes.PHOTO_MODE_GHOP);
        photoModeDeferred.addBlocks(
                r -> {
                    Deferred uploadDeferred = uploadResource("image/jpeg", entityName, stream);

                    uploadDeferred.addBlocks(
                            resourceId -> {
                                mCurrentResource = new GssResource<>((String) resourceId, resizedBitmap);
                                fireEvent(new ResourceUploadedEvent((String) resourceId), false);
                                return resourceId;
                            },
                            e -> onUploadResourceForGHoPFailed(e)

                    );

                    return uploadDeferred;
                },
                e -> onInitiatePhotoModeFailed(e));

        return photoModeDeferred;
    }

    /**
     * Logs and rethrows so the chain's later errbacks see the failure.
     */
    static Object onUploadResourceForGHoPFailed(Throwable e) throws Exception {
        Timber.e(e, "error uploading resource");
        throw (Exception) e;
    }

    static Object onInitiatePhotoModeFailed(Throwable e) throws Exception {
        Timber.e(e, "error initiating photo mode");
        throw (Exception) e;
    }

    public Deferred uploadResourceForFreeze(String entityName, Bitmap bmp) {
        // Same resize, JPEG quality and caching as the other upload, but the photo mode is left as
        // it is.
        Timber.d("ANDR-847 uploadResourceForFreeze");
        Bitmap resizedBitmap = PictureManager.getInstance().resizeForUpload(bmp);
        byte[] bytes = PictureManager.getInstance().getJpegByteArrayFromBitmap(resizedBitmap, 35);
        InputStream stream = new ByteArrayInputStream(bytes);

        Deferred uploadDeferred = uploadResource("image/jpeg", entityName, stream);

        uploadDeferred.addBlocks(
                r -> {
                    mCurrentResource = new GssResource<>((String) r, resizedBitmap);
                    fireEvent(new ResourceUploadedEvent((String) r), false);
                    return r;
                },
                e -> onUploadResourceForFreezeFailed(e));

        return uploadDeferred;
    }

    static Object onUploadResourceForFreezeFailed(Throwable e) throws Exception {
        Timber.e(e, "error uploading resource");
        throw (Exception) e;
    }

    public Deferred getResources() {
        // Replaces the cached list with the server's list and passes it on; failures are rethrown.
        Deferred getResourcesDeferred = mGssClient.getResources(mParticipantToken);
        getResourcesDeferred.addBlocks(
                r -> {
                    mResources = (List<Resource>) r;
                    return r;
                },
                e -> onGetResourcesFailed(e));

        return getResourcesDeferred;
    }

    static Object onGetResourcesFailed(Throwable e) throws Exception {
        Timber.e(e, "error listing resources");
        throw (Exception) e;
    }

    private Deferred getResource(final String resourceId){
        // The id is marked as downloading before callbacks are attached and unmarked on success or
        // failure, so a failed fetch can be tried again.
        Deferred getResourceDeferred = mGssClient.getResource(mParticipantToken, resourceId);
        mResourcesBeingDownloaded.add(resourceId);

        getResourceDeferred.addBlocks(
            r -> {
                mResourcesBeingDownloaded.remove(resourceId);
                return r;
            },
            e -> onGetResourceFailed(resourceId, e));

        return getResourceDeferred;
    }

    /**
     * Unmarks the id before rethrowing so doc sharing can ask for it again.
     */
    Object onGetResourceFailed(String resourceId, Throwable e) throws Exception {
        mResourcesBeingDownloaded.remove(resourceId);
        Timber.e(e, "error fetching resources");
        throw (Exception) e;
    }

    // GSS CLIENT CALLS END

    // RENDERER CALLS BEGIN

    public void resetPhotoTransformMatrix(boolean sendStateChange) {
        // Goes back to the identity transform. In photo or document mode with sendStateChange set,
        // the identity is also pushed through the current pan-zoom lock session; when there is no
        // such session the method returns without changing the local matrix either.
        float[] defaultPct = new float[16];

        Matrix.setIdentityM(defaultPct, 0);
        if ((isPhotoMode() || isDocSharing()) && sendStateChange) {

            PanZoomLockSession panZoomLockSession = mLockManager.getPanZoomLockSession();
            if (panZoomLockSession == null) {
                return;
            }
            panZoomLockSession.addChange(null, null, defaultPct, null);
            panZoomLockSession.complete();
        }
        internalSetPhotoTransformMatrix(defaultPct);
    }

    private float getPhotoViewWindowAspectRatio() {
        // Starts from the helper's renderable aspect ratio, or 4:3 when that lookup throws, then
        // lowers it to the narrowest participant view window. Example: start 1.33 with windows
        // 1280x720 (1.78) and 720x1280 (0.5625) gives 0.5625. Windows with fewer than two values
        // or zero height are skipped.
        float defaultAr = 4f / 3;
        try {
            defaultAr = RenderModel.getInstance().getRenderableManager().getRenderableFromParticipantId(getHelperId()).getRenderableAspectRatio();
        } catch (NullPointerException e) {
            // swallow
        }

        // AtomicReference is a mutable holder the stream lambda can update.
        AtomicReference<Float> arRatio = new AtomicReference<>(defaultAr);

        StreamSupport.stream(mGssSessionState.getStateParticipants().values())
                .filter(p -> p.getViewWindow() != null && p.getViewWindow().length > 1)
                .map(p -> new RectF(0, 0, p.getViewWindow()[0], p.getViewWindow()[1]))
                .filter(r -> r.height() != 0)
                .forEach(r -> {
                    float ar = r.width() / r.height();
                    if (arRatio.get() > ar) {
                        arRatio.set(ar);
                    }
                });

        return arRatio.get();
    }

    public float getPhotoScale() {
        // Element 0 of the column-major 4x4 matrix, which is the x scale while no rotation is
        // applied.
        return photoTransformationMatrix[0];
    }

    public RectF getPhotoViewWindowSize(float height) {
        // Width follows from the aspect ratio; for example height 1000 with ratio 0.5625 gives a
        // 562.5 by 1000 rectangle.
        float ar  = getPhotoViewWindowAspectRatio();
        return new RectF(0, 0, ar * height, height);
    }

    public boolean shouldShowOtherUserNeedsUpgradeMessage() {
        // False while the local participant or the state is missing; otherwise the state decides
        // for the local participant id.
        return Optional.ofNullable(getLocalParticipant())
                .map(StateParticipant::getParticipantId)
                .map((myPid) -> Optional.ofNullable(mGssSessionState)
                .map((state) -> state.shouldShowOtherUserNeedsUpgradeMessage(myPid))
                .orElse(false))
                .orElse(false);
    }

    public boolean shouldShowCurrentUserNeedsUpgradeMessage() {
        return Optional.ofNullable(getLocalParticipant())
                .map(StateParticipant::getParticipantId)
                .map((myPid) -> Optional.ofNullable(mGssSessionState)
                        .map((state) -> state.shouldShowCurrentUserNeedsUpgradeMessage(myPid))
                        .orElse(false))
                .orElse(false);
    }

    // RENDERER CALLS END

    // PRIVATE

    private void clearGiveHelpBitmap() {
        // Only drops the reference; any later need for the photo triggers a new download.
        Timber.d("clearGiveHelpBitmap");
        mCurrentResource = null;
    }

    private Deferred downloadResourceAndProceed(final int originalState, final int finalState, final String resourceId) {
        // Downloads a photo and applies it only if the use-photo state still equals originalState
        // when the bytes arrive; a changed state means the result is thrown away. After decoding,
        // the bitmap becomes the current resource and finalState is sent when it differs. Example:
        // (3, 4) arriving in state 3 stores the bitmap and sends 4; (4, 4) stores it and sends
        // nothing. Download errors are logged and absorbed.
        Timber.d("andrsdk-83 downloadResourceAndProceed resourceId: %s", resourceId);
        Deferred getResourceDeferred = getResource(resourceId);

        getResourceDeferred.addBlocks(
                resourceInputStream -> {
                    if (mGssSessionState.getUsePhotoState() == originalState) {
                        BufferedInputStream bis = null;

                        try {
                            bis = new BufferedInputStream((InputStream) resourceInputStream);
                            Bitmap bmp = BitmapFactory.decodeStream(bis);
                            mCurrentResource = new GssResource<>(resourceId, bmp);
                            if (finalState != originalState) {
                                updateUsePhotoState(finalState);
                            }
                        } finally {
                            // The stream is closed even if decoding throws; a failed close is
                            // ignored.
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    // ignore
                                }
                            }

                        }
                    }

                    return null;
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e(throwable, "Error downloading resource");
                        return null;
                    }
                }
        );

        return getResourceDeferred;
    }

    public Deferred receptionJoin(String name, String avatarUrl) {
        // Reception requests pass the participant token and return the server's Deferred directly.
        return mGssClient.receptionJoin(mParticipantToken, name, avatarUrl);
    }

    public Deferred allowReceptionUser(String userId) {
        return mGssClient.receptionAccept(mParticipantToken, userId);
    }

    public Deferred denyReceptionUser(String userId) {
        return mGssClient.receptionReject(mParticipantToken, userId);
    }

    public Deferred getReceptionList() {
        // Only the first waiting user is announced, through the same event as a live reception
        // request; an empty list announces nothing.
        Deferred receptionListDeferred = mGssClient.receptionList(mParticipantToken);
        receptionListDeferred.addBlocks(
                new Callback() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        ReceptionUser[] users = (ReceptionUser[]) o;
                        if (users.length > 0) {
                            fireEvent(new ReceptionRequestedEvent(users[0]), false);
                        }

                        return true;
                    }
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e(throwable, "Error getting reception list.");
                        return false;
                    }
                }
        );

        return receptionListDeferred;
    }

    public RoleType getLocalRoleType() {
        // Face-to-face when there is no state; with state the local participant must be known.
        if (mGssSessionState != null) {
            return mGssSessionState.getLocalRoleType(mLocalParticipant.getParticipantId());
        } else {
            return RoleType.FACE_TO_FACE;
        }
    }

    public String getReceiverId() {
        if (mGssSessionState != null) {
            return mGssSessionState.getReceiverId();
        } else {
            return null;
        }
    }

    public String getHelperId() {
        if (mGssSessionState != null) {
            return mGssSessionState.getHelperId();
        } else {
            return null;
        }
    }

    public String getObserverId() {
        // Returns an empty string without state, while the helper and receiver getters return
        // null.
        if (mGssSessionState != null) {
            return mGssSessionState.getObserverId();
        } else {
            return "";
        }
    }

    public StateParticipant getParticipantFromId(String participantId) {
        if (mGssSessionState != null) {
            return mGssSessionState.getStateParticipants().get(participantId);
        } else {
            return null;
        }
    }

    public boolean isPenOnly() {
        // The following state flags are all false when there is no state.
        return mGssSessionState != null && mGssSessionState.isPenOnly();
    }

    public boolean isFreezing() {
        // Only meaningful below schema 4, where frozenState is tracked locally.
        return getSchema() < 4 && frozenState == FrozenState.FREEZING;
    }

    public boolean isFrozen() {
        return mGssSessionState != null && mGssSessionState.isFrozen();
    }

    public boolean isDocSharing() {
        // Also false while the local participant is unknown, as is isPhotoMode.
        return (mGssSessionState != null && mLocalParticipant != null && mGssSessionState.getDocSharingMode() != DocSharingModes.DOC_SHARING_OFF);
    }

    public boolean isPhotoMode() {
        return (mGssSessionState != null && mLocalParticipant != null && mGssSessionState.isPhotoMode());
    }

    public boolean isGhopEnabled() {
        return (mGssSessionState != null && mGssSessionState.isGiveHelpOnPhotoEnabled());
    }

    public boolean isRecordingEnabled() {
        return (mGssSessionState != null && mGssSessionState.isRecordingEnabled());
    }

    public boolean isTelestrationOnFieldEnabled() {
        return (mGssSessionState != null && mGssSessionState.isTelestrationOnFieldEnabled());
    }

    private ARChannel arChannel = ARChannel.NONE; // this will switch between video/opentok dynamically based on the status of the session
    public void updateARChannel() {
        // All participants must share a channel. Any participant without a channel list forces
        // NONE; otherwise OPENTOK wins when all list it, then VIDEO. Example: A lists opentok and
        // video, B lists video only, giving VIDEO. With no participants both flags stay true and
        // OPENTOK is chosen.
        ARChannel nextARChannel = ARChannel.NONE;
        boolean allOtSupport = true;
        boolean allVideoSupport = true;
        for (StateParticipant s : getParticipants()) {
            List<String> arChannels = s.getSupportedArChannels();
            if (s.getSupportedArChannels() == null) { // gss does not list the AR channels for this participant, so no AR channel is used
                allOtSupport = false;
                allVideoSupport = false;
                break;
            }
            if (!arChannels.contains("opentok")) {
                allOtSupport = false;
            }
            if (!arChannels.contains("video")) {
                allVideoSupport = false;
            }
        }
        if (allOtSupport) {
            nextARChannel = ARChannel.OPENTOK;
        }
        else if (allVideoSupport) {
            nextARChannel = ARChannel.VIDEO;
        }

        // The buffer ring is swapped only when the channel actually changes.
        if (nextARChannel != arChannel) {
            arChannel = nextARChannel;
            // update the capture buffer ring to match the new AR channel
            updateVideoBufferRing();
        }
    }

    public void updateVideoBufferRing() {
        // The NV21 ring is used unless the local participant is the receiver with 3D telestration
        // on and the channel is VIDEO, which switches to the AR ring. Needs a video service.
        if (getLocalRoleType() != RoleType.RECEIVER || !isArTelestrationEnabled()) {
            mVideoStreamService.setCaptureBufferRing(BufferManager.getInstance().getNv21Ring());
            return;
        }

        switch (arChannel) {
            case VIDEO:
                // use the AR buffer ring
                mVideoStreamService.setCaptureBufferRing(BufferManager.getInstance().getArRing());
                break;
            default:
                mVideoStreamService.setCaptureBufferRing(BufferManager.getInstance().getNv21Ring());
        }
    }

    public boolean isLocalParticipantOrganizer(){
        // Ids are compared as text, so a numeric 17 and a text "17" match; false when no organizer
        // is cached.
        if(organizer != null){
            return TextUtils.equals(String.valueOf(mLocalParticipant.getUserId()),
                    String.valueOf(organizer.getUserId()));
        }

        return false;
    }

    public Organizer.RecordingPolicy getRecordingPolicy(){
        // Defaults to always off until recording settings have been fetched.
        if(organizer != null){
            return organizer.getRecordingPolicy();
        }

        return Organizer.RecordingPolicy.ALWAYS_OFF;
    }

    public boolean isPanZoomOnPhotoEnabled() {
        return (mGssSessionState != null && mGssSessionState.isPanZoomOnPhotoEnabled());
    }

    public boolean canInvite() {
        // Either extra permission from the join response is enough; both are false before a join.
        return (canInviteContact() || canInviteLink());
    }

    public boolean canInviteContact() {
        if (mGssSessionJoinResponse == null) {
            return false;
        }
        return (this.mGssSessionJoinResponse.hasExtraPermission("can_invite_contact"));
    }

    public boolean canInviteLink() {
        if (mGssSessionJoinResponse == null) {
            return false;
        }
        return (this.mGssSessionJoinResponse.hasExtraPermission("can_invite_link"));
    }

    public boolean isDocSharingEnabled() {
        return (mGssSessionState != null && mGssSessionState.isDocSharingEnabled());
    }

    public void drawTelestrationFromState() {
        // Replaces every drawing with the telestration stored in the state; nothing happens
        // without state.
        Timber.d("drawTelestrationFromState");
        if (mGssSessionState != null) {
            TelestrationManager.getInstance().redrawEverything(mGssSessionState.getTelestration());
        }
    }

    private void setLocalParticipantIfMatch(final StateParticipant stateParticipant) {
        // Matches by device id against this device; when several entries match, the last one
        // checked wins. Each match also resets the lock manager for that participant id.
        if (TextUtils.equals(stateParticipant.getDeviceId(), Util.getDeviceId(getContext()))) {
            mLocalParticipant = stateParticipant;
            mLockManager.reset(mGssSessionState, mLocalParticipant.getParticipantId());
        }
    }

    private static class MyDebugTree extends Timber.DebugTree {
        /**
         * Prefixes each log message with the current thread's name.
         */
        @Override protected void log(int priority, String tag, String message, Throwable t) {
            super.log(priority, tag, String.format("[ %s ] %s",
                    Thread.currentThread().getName(),
                    message), t);
        }
    }

    /**
     * Final and created with the instance, so shutdownGssClient and the stream handlers can use it
     * without null checks.
     */
    private final TelestrationCommunicator telestrationCommunicator = new TelestrationCommunicator(this);

    // LOCKS BEGIN

    private LockManager mLockManager;

    @Override
    public void onPhotoLockAcquired(String holderParticipantId, PhotoLockType lockType) {
        // The holder is looked up by id and may be null for an unknown id; the event is posted
        // either way.
        StateParticipant acquiredParticipant =
                mGssSessionState.getStateParticipants().get(holderParticipantId);
        EventBus.getDefault().post(new PhotoLockAcquiredEvent(acquiredParticipant, lockType));
        if (!Objects.equals(acquiredParticipant, getLocalParticipant()) &&
                lockType == PhotoLockType.PAN_ZOOM) {
            // invalidate local lock sessions, assume someone else is editing the telestration and
            // we claimed our sessions too soon.
            mLockManager.invalidateLockSessions(true);
        }
    }

    @Override
    public void onPhotoLockReleased(String holderParticipantId, PhotoLockType lockType) {
        // Mirrors the acquire event; the holder may be null for an unknown id.
        StateParticipant releasedParticipant =
                mGssSessionState.getStateParticipants().get(holderParticipantId);
        EventBus.getDefault().post(new PhotoLockReleasedEvent(releasedParticipant, lockType));
    }

    public boolean isLocalHasLock(PhotoLockType photoLockType) {
        // Depends on StateParticipant equality between the lock list and the local participant.
        return mLockManager.getParticipantsWithLock(photoLockType)
                .contains(getLocalParticipant());

    }

    @Override
    public void onPhotoTransformMatrixChanged(String senderId, float[] transformMatrix) {
        // The local device's own updates come back from the server and are skipped so they do not
        // overwrite newer local changes.
        if (TextUtils.equals(senderId, getLocalParticipant().getParticipantId())) {
            return;
        }

        Timber.d("updating transformation matrix");
        setPhotoTransformationMatrix(transformMatrix);
    }
    // LOCKS END

    private float[] photoTransformationMatrix;
    private float[] invertedPhotoTransformationMatrix;

    private void internalSetPhotoTransformMatrix(float[] matrix) {
        // The input is cloned so callers cannot change the stored matrix; the inverse is written
        // into the existing inverse array before change listeners are told.
        photoTransformationMatrix = matrix.clone();
        Matrix.invertM(invertedPhotoTransformationMatrix, 0, photoTransformationMatrix, 0);
        fireEvent(new PhotoTransformationMatrixChangedEvent(), false);
    }

    public boolean isArTelestrationAvailable() {
        // Needs telestration on the field, a known receiver, and a receiver camera of an AR type.
        if (!isTelestrationOnFieldEnabled()) {
            return false;
        }
        StateParticipant currentParticipant = getParticipantFromId(getReceiverId());
        if (currentParticipant != null) {
            CameraType cameraType = currentParticipant.getCameraType();
            return cameraType.isArCamera();
        }
        return false;
    }

    public boolean isArTelestrationEnabled() {
        // True only for the 3D telestration mode; the state must be present.
        return this.getGssSessionState().getSessionTelestrationMode() == SessionTelestrationMode.THREE_D;
    }

    public SizeF getReceiverVideoSize() {
        // Size of the receiver's renderable, or null when no renderable is registered for that id.
        String receiverId = getReceiverId();
        Renderable receiverRenderable = RenderModel.getInstance().getRenderableManager()
                .getRenderableFromParticipantId(receiverId);
        if (receiverRenderable != null) {
            return new SizeF(receiverRenderable.getWidth(), receiverRenderable.getHeight());
        }
        return null;
    }

    @Override
    public void onPhotoArMetaDataChanged(String senderId, PhotoArMetaData photoArMetaData) {
        // ignore ar metadata updates if local user is receiver
        if (getLocalRoleType() == RoleType.RECEIVER) {
            return;
        }
        // When the conversion gives null, the previously stored metadata stays.
        ARMetaData arMetaData = ARMetaData.from(photoArMetaData);
        if (arMetaData != null) {
            setArMetaData(arMetaData);
        }
    }

    @Override
    public void onSessionArTrackingStatusChanged(String senderId, SessionArTrackingStatus arStatus) {
        Timber.d("andrsdk-252 onSessionArTrackingStatusChanged %s", arStatus);

        // Only other participants' tracking reports become events; the local one fires its own
        // from onCameraStatusChanged.
        if (!getLocalParticipant().getParticipantId().equals(senderId)) {
            fireEvent(new SessionArTrackingStatusChangedEvent(arStatus), false);
        }
    }

    @Override
    public void onSessionTelestrationModeChanged(String senderId, SessionTelestrationMode sessionTelestrationMode) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged me: %s messagepid: %s, mode: %s", getLocalParticipant().getParticipantId(), senderId, sessionTelestrationMode);

        // Fires for every sender, including this device.
        fireEvent(new SessionTelestrationModeChangedEvent(sessionTelestrationMode), false);
    }

    @Override
    public void onTelestrationDepthChanged(float depth) {
        // Depth from the state goes straight to the depth manager as its z index.
        TelestrationManager.getInstance().getDepthManager().setZIndexFromGss(depth);
    }

    @Override
    public void onTelestrationCleared(String senderId) {
        // A clear sent by this device was already applied locally; nothing is done while the local
        // participant is unknown.
        if (mLocalParticipant == null || Objects.equals(senderId, mLocalParticipant.getParticipantId())) {
            return;
        }

        TelestrationManager.getInstance().getTelestrationModel().clear();
    }

    @Override
    public void onTelestrationChanged(String senderId, boolean isReset) {
        Timber.d("redrawing telestration");
        // Passes the sender and reset flag so the telestration manager can redraw only what
        // changed.
        TelestrationManager.getInstance().redraw(senderId, mGssSessionState.getTelestration(), isReset);
    }

    @Override
    public void onTelestrationDeleted(String senderId, String telestrationId) {
        // Removes one drawing by id for the given sender.
        TelestrationManager.getInstance().deleteTelestration(senderId, telestrationId);
    }


    @Override
    public void onRoleModeChanged(boolean oldField) {
        // Entering face-to-face invalidates lock sessions, then CallDidChangeRolesEvent carries
        // the new role and the oldField flag.
        RoleType currentRole = mGssSessionState.getLocalRoleType(mLocalParticipant.getParticipantId());
        if (currentRole == RoleType.FACE_TO_FACE) {
            mLockManager.invalidateLockSessions(false);
        }

        EventBus.getDefault().post(new CallDidChangeRolesEvent(this, currentRole, oldField));
    }

    @Override
    public void onFreezeChanged() {
        // Below schema 4 the local frozen flag follows the state. Helpers and observers are told
        // the task field froze. A receiver with a freeze-screen subscriber is told to freeze and
        // accepts by moving use-photo state to 2; with no subscriber nothing is sent, so the
        // freeze does not advance.
        Timber.d("onFreezeChanged: %s", mGssSessionState.isFrozen());

        if (getSchema() < 4) {

            if (isFrozen()) {
                frozenState = FrozenState.FROZEN;
            } else {
                frozenState = FrozenState.NOT_FROZEN;
            }
        }

        RoleType localRoleType = mGssSessionState.getLocalRoleType(mLocalParticipant.getParticipantId());
        if (localRoleType == RoleType.HELPER || localRoleType == RoleType.OBSERVER) {

            EventBus.getDefault().post(new CallDidFreezeTaskFieldEvent(this, mGssSessionState.isFrozen()));

        } else if (localRoleType == RoleType.RECEIVER) {

            if (EventBus.getDefault().hasSubscriberForEvent(CallWantsToFreezeLocalFieldEvent.class)) {
                EventBus.getDefault().post(new CallWantsToFreezeLocalFieldEvent(this, mGssSessionState.isFrozen()));

                // "accept" the freeze req
                updateUsePhotoState(2);
            } else {
                Timber.d("andr-1113 no listener for freeze");
            }

        }
    }

    @Override
    public void onUsePhotoStateChanged(PhotoModes oldPhotoMode) {
        // Moves the photo flow through numbered use-photo states. Locks are reset first, and
        // justInitiated marks the device that started the photo. In the other photo mode, a
        // non-initiator at state 2 asks for 3, downloads, and sends 4 when the bitmap arrives; at
        // 4 the initiator moves to 5 (downloading first if it lacks the bitmap); at 5 every device
        // shows the photo.
        mLockManager.reset(mGssSessionState, mLocalParticipant.getParticipantId());
        PhotoModes photoMode = mGssSessionState.getPhotoMode();
        final String photoResourceId = mGssSessionState.getUsePhotoResourceId();
        Timber.d("andrsdk-147 use_photo_state: %s", mGssSessionState.getUsePhotoState());
        // User ids are compared as text with the stored initiator.
        final boolean justInitiated = TextUtils.equals(String.valueOf(mLocalParticipant.getUserId()), mGssSessionState.getUsePhotoInitiator());

        switch (mGssSessionState.getUsePhotoState()) {
            // State 0 ends photo use: leaving freeze or the other photo mode invalidates locks and
            // runs the exit path; in every case the matrix resets locally and the bitmap is
            // dropped.
            case 0:
                switch (oldPhotoMode) {
                    case PHOTO_MODE_FREEZE:
                    case PHOTO_MODE_GHOP:
                        mLockManager.invalidateLockSessions(false);
                        onPhotoModeExited(oldPhotoMode, justInitiated);
                        break;
                    default:
                        break;
                }

                resetPhotoTransformMatrix(false);
                clearGiveHelpBitmap();
                break;
            // State 1 starts photo use; a receiver in freeze runs onFreezeChanged, which can
            // accept by sending state 2, and every device gets a stage 1 event.
            case 1:
                switch (photoMode) {
                    case PHOTO_MODE_FREEZE:
                        if (getLocalRoleType() == RoleType.RECEIVER) {
                            onFreezeChanged();
                        }
                        fireEvent(new PhotoResourceEvent(photoMode, 1, justInitiated), false);
                        break;
                    case PHOTO_MODE_GHOP:
                        fireEvent(new PhotoResourceEvent(photoMode, 1, justInitiated), false);
                        break;
                }
                break;
            // State 2: freeze again lets a receiver run onFreezeChanged; in the other photo mode
            // each non-initiating, non-observing device sends 3 and starts its download only once
            // that succeeds.
            case 2:
                switch (photoMode) {
                    case PHOTO_MODE_FREEZE:
                        if (getLocalRoleType() == RoleType.RECEIVER) {
                            onFreezeChanged();
                        }
                        fireEvent(new PhotoResourceEvent(photoMode, 2, justInitiated), false);
                        break;
                    case PHOTO_MODE_GHOP:
                        fireEvent(new PhotoResourceEvent(photoMode,2, justInitiated), false);

                        if (!justInitiated && getLocalRoleType() != RoleType.OBSERVER) {
                            Timber.d("onUsePhotoState 2 and resource: %s", photoResourceId);
                            updateUsePhotoState(3).addCallback(new Callback() {
                                @Override
                                public Object cb(Object o) throws Exception {
                                    downloadResourceAndProceed(3, 4, photoResourceId);
                                    return null;
                                }
                            });
                        }

                        break;
                }
                break;
            // State 3: for freeze only the helper downloads and moves to 4; in the other mode a
            // non-initiating, non-observing device downloads and moves to 4, which also covers a
            // device that reconnected before finishing its download.
            case 3:
                switch (photoMode) {
                    case PHOTO_MODE_FREEZE:
                        if (getLocalRoleType() == RoleType.HELPER) {
                            // download resource
                            downloadResourceAndProceed(3, 4, photoResourceId);
                        }
                        break;
                    case PHOTO_MODE_GHOP:
                        // download resource
                        if (!justInitiated && getLocalRoleType() != RoleType.OBSERVER) {
                            Timber.d("ANDR-847 onUsePhotoState 3 and resource: %s", photoResourceId);
                            Timber.d("We disconnected before downloading the resource");
                            downloadResourceAndProceed(3, 4, photoResourceId);
                        }
                }
                break;
            // State 4 in freeze: the receiver's video is turned off, the initiator resets the
            // transform for everyone when the previous mode was not off, and stage 5 fires at once
            // if the bitmap matches, else after a download that sends no transition.
            case 4:

                switch (photoMode) {
                    case PHOTO_MODE_FREEZE:
                        // disable video if receiver
                        if (getLocalRoleType().equals(RoleType.RECEIVER) && isLocalCameraOn() && getVideoStreamService() != null) {
                            disableVideo();
                        }
                        if (justInitiated && oldPhotoMode != PhotoModes.PHOTO_MODE_OFF) {
                            Timber.d("andr-1073 this should reset matrix only when first entering");
                            resetPhotoTransformMatrix(true);
                        }

                        if (mCurrentResource != null && TextUtils.equals(mCurrentResource.getResourceId(), photoResourceId)) {
                            fireEvent(new PhotoResourceEvent(photoMode, 5, true), false);
                        } else {
                            downloadResourceAndProceed(4,4, photoResourceId).addCallback(new Callback() {
                                @Override
                                public Object cb(Object o) throws Exception {
                                    fireEvent(new PhotoResourceEvent(photoMode, 5, justInitiated), false);
                                    return null;
                                }
                            });
                        }

                        break;
                    // State 4 in the other mode: only the initiator acts, going to 5 directly when
                    // it kept the uploaded bitmap, otherwise after downloading it.
                    case PHOTO_MODE_GHOP:

                        if (justInitiated) {
                            // the initiator downloads the photo only if it does not have it yet
                            if (mCurrentResource == null) {

                                downloadResourceAndProceed(4,5, photoResourceId).addCallback(new Callback() {
                                    @Override
                                    public Object cb(Object o) throws Exception {
                                        fireEvent(new PhotoResourceEvent(photoMode, 5, true), false);
                                        return true;
                                    }
                                });

                            } else {
                                updateUsePhotoState(5);
                            }
                        }
                        break;
                }

                break;
            // State 5 works like freeze at state 4 for any mode: video off for the receiver, a
            // matrix reset by the initiator when the previous mode was not off, then the stage 5
            // event once the matching bitmap is present.
            case 5:
                // disable video if receiver
                if (getLocalRoleType().equals(RoleType.RECEIVER) && isLocalCameraOn() && getVideoStreamService() != null) {
                    disableVideo();
                }
                if (justInitiated && oldPhotoMode != PhotoModes.PHOTO_MODE_OFF) {
                    Timber.d("andr-1073 this should reset matrix only when first entering");
                    resetPhotoTransformMatrix(true);
                }

                if (mCurrentResource != null && TextUtils.equals(mCurrentResource.getResourceId(), photoResourceId)) {
                    fireEvent(new PhotoResourceEvent(photoMode, 5, justInitiated), false);
                } else {
                    downloadResourceAndProceed(5,5, photoResourceId).addCallback(new Callback() {
                        @Override
                        public Object cb(Object o) throws Exception {
                            fireEvent(new PhotoResourceEvent(photoMode, 5, justInitiated), false);
                            return null;
                        }
                    });
                }

                break;
        }
    }

    @Override
    public void onPhotoModeChanged() {
        // Locks are reset for every mode change; turning the mode off also resets the matrix
        // locally and invalidates lock sessions.
        mLockManager.reset(mGssSessionState, mLocalParticipant.getParticipantId());
        PhotoModes photoMode = mGssSessionState.getPhotoMode();
        switch (photoMode) {
            case PHOTO_MODE_OFF:
                resetPhotoTransformMatrix(false);
                mLockManager.invalidateLockSessions(true);
                break;
        }
    }

    @Override
    public void onParticipantUpdated(StateParticipant stateParticipant) {
        // Any participant change can alter the channels they support, so the AR channel is
        // recomputed.
        Timber.d("onParticipantUpdated");
        updateARChannel();
    }

    @Override
    public void onParticipantAdded(StateParticipant stateParticipant) {
        Timber.d(">>>>>>> participantAdded: %s", stateParticipant.getName());
        // The new participant may be this device, so the local participant is checked first; a
        // relay stream is prepared and the AR channel recomputed.
        setLocalParticipantIfMatch(stateParticipant);
        EventBus.getDefault().post(new ParticipantAddedEvent(stateParticipant));
        telestrationCommunicator.prepareRelayingStream(stateParticipant.getParticipantId(), true);
        updateARChannel();
    }

    @Override
    public void onParticipantDeleted(StateParticipant stateParticipant) {
        // Posts the removal and recomputes the AR channel from the remaining participants.
        Timber.d("deleted participant: %s", stateParticipant.getName());
        EventBus.getDefault().post(new ParticipantDeletedEvent(stateParticipant));
        updateARChannel();
    }

    @Override
    public void onParticipantStatusChanged(String participantId, String oldStatus) {
        Timber.d("andrsdk-341 participant status changed\nid: %s\nstatus: %s", participantId, oldStatus);
        // Matches the reported status text case-insensitively, so "Active" also prepares a relay
        // stream.
        if (oldStatus.equalsIgnoreCase("active")) {
            telestrationCommunicator.prepareRelayingStream(participantId, true);
        }
    }

    @Override
    public void onParticipantCameraOnOffChanged(String participantId, boolean cameraOnOff) {
        // For the local participant, and only when not an observer and a video service exists, the
        // camera flag drives video on or off. The event tells subscribers whether the change was
        // local; nothing happens while the local participant is unknown.
        if (mLocalParticipant != null) {
            if (TextUtils.equals(participantId, mLocalParticipant.getParticipantId())) {
                if (getLocalRoleType() != RoleType.OBSERVER && getVideoStreamService() != null) {
                    if (cameraOnOff) {
                        enableVideo();
                    } else {
                        disableVideo();
                    }

                }
            }

            EventBus.getDefault().post(new CameraOnOffEvent(Objects.equals(mLocalParticipant.getParticipantId(), participantId), cameraOnOff));
        }
    }

    @Override
    public void onParticipantMirrorXChanged(String participantId, boolean mirrorX) {
        // Mirror changes are posted to the renderer as they arrive.
        EventBus.getDefault().post(new ParticipantImageMirrorXEvent(participantId, mirrorX));

    }

    @Override
    public void onParticipantMirrorYChanged(String participantId, boolean flipMirrorY) {
        EventBus.getDefault().post(new ParticipantImageMirrorYEvent(participantId, flipMirrorY));
    }

    @Override
    public void onParticipantStreamIdChanged(String participantId, String openTokStreamId) {
        // The new id is read from the state by the renderer, so only a generic change event is
        // posted.
        Timber.d("andr-880 setOpenTokStreamId: " + openTokStreamId + " for " + participantId);
        EventBus.getDefault().post(new ParticipantStreamChangedEvent());
    }

    @Override
    public void onDocSharingChanged(String senderId, DocSharingModes gss_mode) {
        // Locks are reset before any page handling.
        Timber.d("andr-1258 onDocSharingChanged and current page: %s", mGssSessionState.getDocSharingCurrentPage());
        mLockManager.reset(mGssSessionState, mLocalParticipant.getParticipantId());
        // Nothing to do when document sharing was off and still is.
        if (gss_mode == DocSharingModes.DOC_SHARING_OFF && getDocSharingMode() == DocSharingModes.DOC_SHARING_OFF) {
            return;
        }
        // Fetches the page that should be on screen, if needed, and tells subscribers sharing
        // changed.
        showAppropriateDocSharingPage();
        EventBus.getDefault().post(new DocSharingChangedEvent());
    }

    @Override
    public void onDocSharingModeChanged(String senderId, DocSharingModes oldDocSharingMode) {
        // Any mode switch clears and redraws telestration from the state. Entering markup mode
        // also applies the state's transform and makes sure the right page image is present.
        DocSharingModes currentMode = mGssSessionState.getDocSharingMode();
        Timber.d("andr-1260 onDocSharingModeChanged oldMode: " + oldDocSharingMode + " currentMode: " + currentMode + " FROM: " + senderId);
        TelestrationManager.getInstance().getTelestrationModel().clear();
        drawTelestrationFromState();
        EventBus.getDefault().post(new DocSharingModeChangedEvent(oldDocSharingMode));

        if (currentMode == DocSharingModes.MARKUP_MODE) {
            setPhotoTransformMatrixFromGSS();
            showAppropriateDocSharingPage();
        }
    }

    //We don't need resources if: we're not getting resources, or if we already have the resource
    private boolean deviceNeedsResourceForDocSharing(String resourceId){
        // Example: holding r1 with page resource r2 needed gives true; r2 already downloading
        // gives false.
        if (mResourcesBeingDownloaded.contains(resourceId)) {
            return false;
        }
        return mCurrentResource == null ||
                !TextUtils.equals(mCurrentResource.getResourceId(), resourceId);
    }

    public boolean hasCurrentDocSharingPage() {
        // A current page of 0 falls back to page 1. A missing current resource throws inside the
        // check and is reported as false.
        if (mGssSessionState == null) {
            return false;
        }

        DocSharingPageInfo pageInfo = mGssSessionState.getDocSharingPages().get(getDocSharingCurrentPageNumber());
        if (pageInfo == null && getDocSharingCurrentPageNumber() == 0 ) {
            pageInfo = mGssSessionState.getDocSharingPages().get(1);
        }

        try {
            return pageInfo != null && TextUtils.equals(mCurrentResource.getResourceId(), pageInfo.getResourceId());
        } catch(NullPointerException e) {
            Timber.e(e, "andr-1269 npe on mCurrentResource");
            return false;
        }
    }

    @Override
    public void onDocSharingCurrentPageChanged(String senderId, int currentPage) {
        // Only announces the change; downloads are driven by the page and page-showing callbacks.
        Timber.d("andr-1260 onDocSharingCurrentPageChanged: %s", getDocSharingCurrentPageNumber());
        EventBus.getDefault().post(new DocSharingCurrentPageChangedEvent());
    }

    @Override
    public void onDocSharingTotalPagesChanged(String senderId, int totalPages) {
        Timber.d("andr-1258 onDocSharingTotalPagesChanged");
    }

    @Override
    public void onDocSharingPagesChanged(String senderId, SparseArray<DocSharingPageInfo> docSharingPageInfoSparseArray) {
        Timber.d("andr-1260 onDocSharingPagesChanged");
    }

    @Override
    public void onDocSharingPageChanged(String senderId, int page) {
        // The presenter does not download here; every other participant makes sure the current
        // page image is present.
        Timber.d("andr-1260 onDocSharingPageChanged: %s", page);

        if (!isCurrentUserDocSharingPresenter()) {
            showAppropriateDocSharingPage();
        }
    }

    @Override
    public void onDocSharingParticipantPageShowingChanged(String senderId, Map<String, Integer> docSharingParticipantPageShowing) {
        // Logging only; the per-participant update below triggers the page check.
        Timber.d("andr-1260 onDocSharingParticipantPageShowingChanged");
    }

    @Override
    public void onDocSharingParticipantPageShowingUpdated(String senderId, String participantId) {
        Timber.d("andr-1260 onDocSharingParticipantPageShowingUpdated: " + participantId + " from: " + senderId);
        // Another participant changed the page it shows, so this device checks which page it
        // needs.
        showAppropriateDocSharingPage();
    }

    private void showAppropriateDocSharingPage() {
        // Checks whether every participant reports showing the current page. Either way the
        // current page is downloaded when needed, except that when not all agree and the current
        // page is 0, page 1 is used. Example: current page 0, participants on different pages,
        // page 1 held as r5 and not present, so page 1 is downloaded. When all agree on page 0,
        // page 0 itself is looked up.
        Timber.d("andr-1260 showAppropriateDocSharingPage");
        if (mGssSessionState == null) {
            return;
        }

        final int currentPage = mGssSessionState.getDocSharingCurrentPage();
        final Map<String, Integer> participantPageShowing = mGssSessionState.getDocSharingParticipantPageShowing();

        boolean allOnCurrentPage = true;
        for (String participantId : mGssSessionState.getStateParticipants().keySet()) {
            if (!participantPageShowing.containsKey(participantId)
                    || participantPageShowing.get(participantId).intValue() != currentPage) {
                allOnCurrentPage = false;
                break;
            }
        }

        Timber.d("andr-1260 showAppropriateDocSharingPage \ncurrentPage: " + currentPage + "\nallOnCurrentPage: " + allOnCurrentPage);

        if (allOnCurrentPage) {
            Timber.d("andr-1260 All on same page");
            DocSharingPageInfo pageInfo = mGssSessionState.getDocSharingPages().get(currentPage);
            if (pageInfo != null && deviceNeedsResourceForDocSharing(pageInfo.getResourceId())) {
                Timber.d("andr-1260 but we don't actually have it");
                getResourceForDocSharing(currentPage);
            }
        } else {
            if (currentPage == 0) {
                DocSharingPageInfo intialDocSharingPage = mGssSessionState.getDocSharingPages().get(1);
                if (intialDocSharingPage != null) {
                    if (deviceNeedsResourceForDocSharing(intialDocSharingPage.getResourceId())) {
                        getResourceForDocSharing(1);
                    }
                }
            } else {
                DocSharingPageInfo pageInfo = mGssSessionState.getDocSharingPages().get(currentPage);
                if (pageInfo != null && deviceNeedsResourceForDocSharing(pageInfo.getResourceId())) {
                    getResourceForDocSharing(currentPage);
                }
            }
        }
    }

    private Deferred getResourceForDocSharing(final int page){
        // Downloads one page's image. A missing page entry throws and becomes an error Deferred.
        // On arrival the image becomes the current resource, the server is told the page is ready,
        // and a ready event fires when this is the current page or page 1 while the current page
        // is 0.
        Timber.d("andrsdk-83 downloading resource for page: %s", page);
        Deferred getResourceDeferred;
        try {
            final String resourceId = mGssSessionState.getDocSharingPages().get(page).getResourceId();
            getResourceDeferred = getResource(resourceId);

            getResourceDeferred.addBlocks(
                    resourceStream -> {
                        BufferedInputStream bis = null;

                        try {
                            bis = new BufferedInputStream((InputStream) resourceStream);
                            Bitmap bmp = BitmapFactory.decodeStream(bis);
                            mCurrentResource = new GssResource<>(resourceId, bmp);
                            documentPageReady(page);
                            // Checking page == 1 because if you don't set current page with set mode and upload page,
                            // the initial page will be 0
                            if (page == getDocSharingCurrentPageNumber() || (page == 1 && getDocSharingCurrentPageNumber() == 0)) {
                                EventBus.getDefault().post(new DocSharingResourceReadyEvent());
                            }
                        } finally {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    // ignore
                                }
                            }
                        }

                        return null;
                    },
                    e -> onGetResourceForDocSharingFailed(e));
        } catch(NullPointerException e) {
            Timber.e(e, "andr-1234 no resource");
            return mGssClient.raiseError(new IllegalStateException("no resource on GSS"));
        }
        return getResourceDeferred;

    }


    /**
     * Logs and rethrows so later errbacks see the failure.
     */
    static Object onGetResourceForDocSharingFailed(Throwable e) throws Exception {
        Timber.d("error downloading document page");
        throw (Exception) e;
    }


    // DOCUMENT SHARING METHODS BEGIN
    public boolean isCurrentUserDocSharingPresenter() {
        // Needs the local participant when state exists; false without state.
        return mGssSessionState != null && TextUtils.equals(mGssSessionState.getDocSharingPresenterParticipantId(), mLocalParticipant.getParticipantId());
    }

    public boolean inNavigationMode() {
        // These document getters need non-null state and do not check for it.
        return mGssSessionState.getDocSharingMode() == DocSharingModes.NAVIGATION_MODE;
    }

    public boolean inMarkupMode() {
        return mGssSessionState.getDocSharingMode() == DocSharingModes.MARKUP_MODE;
    }

    public DocSharingModes getDocSharingMode() {
        return mGssSessionState.getDocSharingMode();
    }

    public int getDocSharingCurrentPageNumber() {
        return mGssSessionState.getDocSharingCurrentPage();
    }

    public int getDocSharingTotalPages() {
        return mGssSessionState.getDocSharingTotalPages();
    }

    // DOCUMENT SHARING METHODS END

    /*
    ARCAMERA METHODS
     */

    private ARMetaData arMetaData;
    /**
     * Milliseconds since boot from elapsedRealtime, set by setArMetaData; 0 until the first
     * metadata.
     */
    private long arMatrixUpdateTime = 0;

    public ARMetaData getArMetaData() {
        return arMetaData;
    }

    public void setArMetaData(ARMetaData arMetaData) {
        // Stores the metadata and stamps the time of the update.
        this.arMetaData = arMetaData;
        arMatrixUpdateTime = SystemClock.elapsedRealtime();
    }

    public long getArMatrixUpdateTime() {
        return arMatrixUpdateTime;
    }

    @Override
    public void onAnchorsUpdated(ARCamera arCamera, Collection<Anchor> anchors) {
        // Anchor updates go straight to the telestration model so drawings follow their anchors.
        TelestrationManager.getInstance().getTelestrationModel().onAnchorsUpdated(arCamera, anchors);
    }

    @Override
    public void onCameraStatusChanged(ARCamera camera, TrackingState state, TrackingFailureReason reason) {
        // Handled on the main thread and only for the receiver. Tracking maps to READY and any
        // other state to PROCESSING; the failure reason is not used. The status is set locally,
        // sent to the server and announced on every call, even if unchanged.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getLocalRoleType() != RoleType.RECEIVER) {
                return;
            }

            SessionArTrackingStatus newTrackingStatus = SessionArTrackingStatus.PROCESSING;
            if (state == TrackingState.TRACKING) {
                newTrackingStatus = SessionArTrackingStatus.READY;
            }

            mGssSessionState.setSessionArTrackingStatus(newTrackingStatus);
            updateState(mGssSessionState.buildUpdateSessionArTrackingStatusCommand(newTrackingStatus));
            fireEvent(new SessionArTrackingStatusChangedEvent(newTrackingStatus), false);
        });
    }

    private void onCallReadyForVideo(GssSessionReadyInfo gssSessionReadyInfo) {
        // Finds the local participant again, drops a video service whose session id differs from
        // the ready info, and, when no service remains, logs call entry, proposes the default
        // profile and connects fresh. Example: an existing service with the same session id is
        // kept and no reconnect happens.
        Timber.d("andr-2061 onCallReadyForVideo");

        Maps.forEach(mGssSessionState.getStateParticipants(), (key, value) -> setLocalParticipantIfMatch(value));

        if(getVideoStreamService() != null){
            if (!TextUtils.equals(gssSessionReadyInfo.getOpenTokSessionId(), getVideoStreamService().getSessionId())) {
                getVideoStreamService().shutDownService();
                setVideoStreamService(null);
            }
        }

        if (getVideoStreamService() == null) {

            String sdkInfo = "SessionListener.onConnected & NetworkType: " + Util.getNetworkType(context.get());

            if (getCallId() != null) {
                HLClient.getInstance().getHLGaldrClient().sendCallEnteredEvent(getCallId(), LogLevel.DEBUG,
                        sdkInfo);
            }

            proposeCallProfile(DEFAULT_CALL_PROFILE.getOrdinal());

            reconnect();
        }
    }

    /**
     * Becomes true when the reconnect timer fires before a first frame; then the next stream error
     * ends the call instead of retrying.
     */
    private boolean endCallOnError = false;

    @Override
    public void onStreamError(String error) {
        // Before the reconnect deadline passes, errors trigger another reconnect; after it, the
        // call ends.
        if (endCallOnError) {
            Timber.d("fwd - got a stream error, will give up");
            endCall(error);
        } else {
            Timber.d("fwd - got a stream error, will attempt to reconnect");
            reconnect();
        }
    }

    private void endCall(String error) {
        // Shuts the service down, logs the error, leaves the client-state video session with an
        // OpenTok error reason and posts CallFinishedEvent.
        Timber.d("fwd - ending the call");
        if (getVideoStreamService() != null) {
            getVideoStreamService().shutDownService();
        }
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.ERROR, error);
        HLClient.getInstance().getHLGaldrClient().getClientState().leaveVideoSession(
                new LeaveVideoSessionEvent(
                        HLClient.getInstance().getHLGaldrClient().getActiveGaldrCallEntryInfo(),
                        CallEndReason.OT_ERROR));
        EventBus.getDefault().post(new CallFinishedEvent(CallEndReason.OT_ERROR));
    }

    private Timer mReconnectTimer;
    /**
     * 60000 ms, so retries continue for one minute from the first reconnect without a first frame.
     */
    private final int RECONNECT_TIMEOUT = 60000;

    private void reconnect() {
        // Replaces the service with a new one that keeps the old mute state: an unmuted old
        // service gives an unmuted new one, and with no old service the new one starts unmuted. It
        // then connects with the ready info and starts the deadline.
        Timber.d("fwd - attempting to reconnect to opentok");
        boolean muteAudio = true;
        if (getVideoStreamService() != null) {
            muteAudio = !getVideoStreamService().isMuted();
            getVideoStreamService().shutDownService();
        }
        VideoStreamService videoStreamService = new OpenTokService(this);
        if (muteAudio) {
            videoStreamService.unmuteAudio();
        } else {
            videoStreamService.muteAudio();
        }
        setVideoStreamService(videoStreamService);
        videoStreamService.connectToService(mGssSessionReadyInfo);
        startReconnectTimer();
    }

    private void startReconnectTimer() {
        // An existing timer is kept, so later reconnects do not push the deadline back. Example:
        // errors at 0 s and 30 s still end retries 60 s after the first. The field is not cleared
        // when the timer fires, so no new deadline starts until the timer is cancelled.
        if (mReconnectTimer != null) {
            return;
        }

        // At this point the field is null, so this call only recomputes the AR channel.
        cancelReconnectTimer();

        mReconnectTimer = new Timer();
        mReconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Timber.d("fwd - handling reconnect timer");
                endCallOnError = true;
            }
        }, RECONNECT_TIMEOUT);
    }

    private void cancelReconnectTimer() {
        // Also recomputes the AR channel, since the video path may now be usable.
        if (mReconnectTimer != null) {
            Timber.d("fwd - canceling reconnection timer");
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
        updateARChannel();
    }
    // LEAVING VIDEO SESSION

    public void leaveVideoSessionFromInCallActivity(CallEndReason reason) {
        // Leaves, tells the delegate the call ended with the given reason, and logs the exit with
        // its reason text when a call id exists.
        Timber.d("andr-2061 leaveVideoSessionFromInCallActivity");
        leaveVideoSession(reason);

        if (hlCallDelegate != null) {
            hlCallDelegate.onCallEnded(new CallFinishedEvent(reason));
        }

        String reasonString = getEndCallReasonString(reason);
        if(getCallId() != null){
            HLClient.getInstance().getHLGaldrClient().sendCallExitedEvent(getCallId(), reasonString);
        }
    }

    public void leaveVideoSessionFromApp(CallEndReason reason) {
        Timber.d("andr-2086 leaveVideoSessionFromApp");
        // Prints the calling stack, then leaves only if a call is running or a GSS connection
        // exists, posting a sticky CallFinishedEvent so screens opened later see it.
        Thread.dumpStack();
        if (this.isInCall() || this.isConnectedToGss()) {
            Timber.d("andr-2086 leaveVideoSessionFromApp actually leave");
            leaveVideoSession(reason);
            EventBus.getDefault().postSticky(new CallFinishedEvent(reason));
        }
    }

    private void leaveVideoSessionFromGss(){
        // Leaves with a remote hang-up reason, tells the delegate, logs the exit and posts a
        // sticky finish event.
        Timber.d("andr-2061 leaveVideoSessionFromGss");
        leaveVideoSession(CallEndReason.REMOTE_HUNGUP);
        hlCallDelegate.onCallEnded(new CallFinishedEvent(CallEndReason.REMOTE_HUNGUP));
        String reasonString = getEndCallReasonString(CallEndReason.REMOTE_HUNGUP);
        if(getCallId() != null){
            HLClient.getInstance().getHLGaldrClient().sendCallExitedEvent(getCallId(), reasonString);
        }
        EventBus.getDefault().postSticky(new CallFinishedEvent(CallEndReason.REMOTE_HUNGUP));
    }


    public void leaveVideoSession(CallEndReason reason) {
        // leave runs first so pending steps see isLeaving. Cleanup runs once while the auth
        // exists: mute and stop video, reset first-frame and reconnect state, drop the auth so
        // connectToGss refuses until setSessionData, and clear and detach the processor. A second
        // call only reaches leave, which returns early.
        leave();

        if (mGssSessionAuth != null) {

            if (getVideoStreamService() != null) {
                getVideoStreamService().muteAudio();
                getVideoStreamService().shutDownService();
            }

            mFirstFrameReceived = false;
            if (mReconnectTimer != null) {
                mReconnectTimer.cancel();
                mReconnectTimer = null;
            }
            endCallOnError = false;
            mGssSessionAuth = null;
            if (mGssStateChangeProcessor != null) {
                mGssStateChangeProcessor.clearQueue(0);
                mGssStateChangeProcessor.setOrderedGssStateChangeHandler(null);
                mGssStateChangeProcessor = null;
            }
        }
    }

    private String getEndCallReasonString(CallEndReason reason){
        // Text sent with call exit events; any reason not listed here becomes "Unknown".
        switch(reason){
            case CLIENT_DISCONNECTED:
                return "Client disconnected.";
            case REMOTE_HUNGUP:
                return "Remote user hung up.";
            case LOCAL_HUNGUP:
                return "Local user hung up.";
            case DIALER_ABORTED:
                return "Dialer aborted the call.";
            case RECEIVER_DECLINED:
                return "Receiver declined the call.";
            case OT_SESSION_DISCONNECTED:
                return "Local user disconnected from OT Session.";
            case OT_CONNECTION_DESTROYED:
                return "Remote user disconnected from OT Session.";
            case OT_ERROR:
                return "OpenTok error.";
            default:
                return "Unknown";
        }
    }

    /**
     * Sticky events stay on the bus for subscribers that register later. Here reception
     * cancellation and participant rejection use them.
     */
    private void fireEvent(Object event, boolean isSticky) {
        if (isSticky) {
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    public ARChannel getArChannel() {
        // Channel last chosen by updateARChannel; NONE until participants agree on one.
        return arChannel;
    }

    @Override
    public void onParticipantCameraTypeChanged(String participantId, CameraType cameraType) {

        // The name is only for the log; an unknown participant leaves it empty. The buffer ring
        // and relay streams are then refreshed for the new camera type.
        String displayName = "";
        try {
            displayName = ((StateParticipant)getGssSessionState().getStateParticipants().get(participantId)).getName();
        } catch (Exception e) {

        }
        Timber.d("andrsdk-282 onParticipantCameraTypeChanged: " + cameraType + " " + displayName);
        updateVideoBufferRing();
        telestrationCommunicator.prepareRelayingStreams();
    }

    @Override
    public void onParticipantArCapableChanged(String participantId, boolean isArCapable) {
        // Logging only; the name lookup falls back to empty.
        String displayName = "";
        try {
            displayName = ((StateParticipant)getGssSessionState().getStateParticipants().get(participantId)).getName();
        } catch (Exception e) {

        }
        Timber.d("andrsdk-282 onParticipantArCapableChanged: " + isArCapable + " " + displayName);

    }

    @Override
    public void onFeaturesChanged(List<Feature> oldFeatures) {
        Timber.d("onFeaturesChanged");
        // Posts the current features together with the previous list.
        fireEvent(new FeaturesUpdatedEvent(getGssSessionState().getFeatures(), oldFeatures), false);
    }

    @Override
    public void onDisabledFeaturesChanged() {
        Timber.d("onDisabledFeaturesChanged");
        // Posts the state's current disabled features.
        fireEvent(new DisabledFeaturesUpdatedEvent(getGssSessionState().getDisabledFeatures()), false);
    }

    @Override
    public void onDocSharingPresenterChanged(String senderId, String presenterId) {
    }

    @Override
    public void onDocSharingUuidChanged(String senderId, String uuid) {
    }

    @Override
    public boolean onGssClientProtocolError(String error) {
        // Protocol errors are reported as not handled.
        return false;
    }

    @Override
    public void onParticipantVideoProfileChanged(String participantId, Integer videoProfile) {
    }
}
