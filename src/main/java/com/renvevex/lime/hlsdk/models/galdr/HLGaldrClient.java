/*
 * Connects the app to the Galdr service. It holds the service client, which is the shared
 * NullClient until startUp, and it receives the server's push callbacks as the delegate. Requests
 * return Deferreds and most run through SafeGaldrCallable with the signed-in user's auth token; on
 * success they update mCurrentUser and post an EventBus event. Session requests and session
 * callbacks go to SessionCalls, login state lives in AuthenticationManager, and call flow is
 * driven by the HLGaldrClientState installed through setClientState. Diagnostic events wait in a
 * bounded deque until a single pool thread drains them, and only while startUp has left that pool
 * running.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.GaldrClientInterface;
import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.LocationChangedEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.TitleChangedEvent;
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.LogUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState;
import com.renvevex.lime.hlsdk.models.galdr.state.NoActiveSession;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.HLPendingCallFinder;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Implements each GaldrClientDelegate callback either here or by forwarding to SessionCalls. The
 * callbacks handled here return false, or an empty or null value, until authenticationManager
 * reports that the disclaimer check has passed.
 */
@SuppressWarnings("unchecked")
public class HLGaldrClient implements GaldrClientDelegate {
    /**
     * Set true by onGaldrClientConnected and cleared by shutdown; the link status that callers
     * actually query is mConnectionStatus.
     */
    private boolean mIsConnectedToGaldr;
    /**
     * Written by the constructor, by shutdown and by setConnectionStatus; isConnected and
     * isConnecting compare against it.
     */
    private ConnectionStatus mConnectionStatus;
    /**
     * A call action waiting for the next real state change in setClientState, which runs it once
     * and then clears it.
     */
    private CallIntent mCallIntent;

    /**
     * Each assignment shown uses HLUser.NULL_USER rather than null when nobody is signed in, so
     * getters can call into it directly. Package-private, so other classes in this package can
     * read it.
     */
    UserInterface mCurrentUser;
    /**
     * Starts as the shared NullClient, so requests made before startUp or after shutdown reach an
     * object rather than a null reference. startUp only builds a real GaldrClient while this is
     * still a NullClient.
     */
    GaldrClientInterface mGaldrClient = NullClient.getInstance();
    /**
     * Created lazily by startCallTimer. One handler for all call timers means that starting a new
     * timer removes whatever the previous one had posted.
     */
    private Handler mCallTimeoutHandler;
    /**
     * Held weakly so this long-lived client does not keep the context alive; getContext returns
     * null once the referenced context has been collected.
     */
    private WeakReference<Context> mContext;
    /**
     * The current call-flow state object; every state installed through setClientState gets a back
     * reference to this client.
     */
    private HLGaldrClientState mClientState;
    /**
     * Entry info for the session being joined or in progress, or null when there is none.
     * setClientState resets it whenever the new state is a NoActiveSession.
     */
    private HLVideoEntryInfo mActiveGaldrVideoEntryInfo = null;

    private AuthenticationManager authenticationManager;
    private final SessionCalls sessionCalls;

    /**
     * Capacity 128. Producers append at the tail and drop the event when the deque is full, while
     * the drain loop polls from the head and can push a held event back to the front.
     */
    private final LinkedBlockingDeque<DiagnosticEvent> diagnosticEvents = new LinkedBlockingDeque<>(128);
    /**
     * Runs SendDiagnosticsRunnable on a single thread. shutdownDiagnosticPoolThread sets it to
     * null, and startUp creates a new one.
     */
    private ScheduledExecutorService diagnosticThreadPool;

    /**
     * Starts with no connection, no user and no active session. The diagnostics pool is created
     * here, but nothing is submitted to it until startUp.
     */
    public HLGaldrClient() {
        mConnectionStatus = ConnectionStatus.NO_CONNECTION;
        mCurrentUser = HLUser.NULL_USER;
        diagnosticThreadPool = Executors.newScheduledThreadPool(1);

        // mCurrentUser has to be assigned before this call, because setClientState logs a user
        // event keyed by the user's id.
        setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        authenticationManager = new AuthenticationManager(this);
        sessionCalls = new SessionCalls(this);
    }

    /**
     * Only the first call after construction, or after shutdown, builds the GaldrClient, registers
     * this object as its delegate, stores the context and connects. Later calls keep the existing
     * connection and ignore the new host, port, key and context. Every call submits another
     * SendDiagnosticsRunnable, and each of those reschedules itself.
     */
    public void startUp(Context context, String host, int port, String apiKey) {
        if (mGaldrClient instanceof NullClient) {
            ConnectionConfiguration config = new ConnectionConfiguration(host, port, true, "401", "421", apiKey);
            mGaldrClient = new GaldrClient(config);
            // The delegate is registered before connect() so that the connecting and connected
            // callbacks raised by the connection reach this object.
            mGaldrClient.setDelegate(this);
            mContext = new WeakReference<>(context);
            ((GaldrClient) mGaldrClient).connect();
        }

        // restart the diagnostics thread pool if it was shut down
        if (diagnosticThreadPool == null || diagnosticThreadPool.isShutdown()) {
            // shutdown and logout shut the pool down and null the field, and a shut-down executor
            // rejects new tasks, so a restart needs a fresh executor.
            diagnosticThreadPool = Executors.newScheduledThreadPool(1);
        }

        // Starts the drain loop. Once a pass ends, the runnable schedules itself again five
        // seconds later for as long as the pool is alive.
        diagnosticThreadPool.submit(new SendDiagnosticsRunnable());
    }

    /**
     * Replaces only the weak context reference; the connection and the diagnostics pool are left
     * unchanged.
     */
    public void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Can return null once the context has been collected. Util.getDeviceId and LogUtil receive
     * whatever value this returns.
     */
    public Context getContext() {
        return mContext.get();
    }

    /**
     * Before startUp and after shutdown this returns the NullClient instance, never a live
     * connection.
     */
    GaldrClientInterface getGaldrClient() {
        return mGaldrClient;
    }

    /**
     * Stops diagnostics first, which waits up to two seconds for the drain thread. It then stops
     * the client and swaps in the NullClient, resets user and connection fields, and finally shuts
     * down authentication. The call-flow state and any pending call timer are left untouched.
     * onGaldrClientProtocolError reaches this method as well.
     */
    public void shutdown() {
        shutdownDiagnosticPoolThread();

        if (mGaldrClient != null) {
            mGaldrClient.stop();
            // Going back to the NullClient is what lets a later startUp build a new connection.
            mGaldrClient = NullClient.getInstance();
        }

        mCurrentUser = HLUser.NULL_USER;
        mIsConnectedToGaldr = false;
        mConnectionStatus = ConnectionStatus.NO_CONNECTION;
        authenticationManager.shutDown();
    }

    /**
     * setConnectionStatus accepts GAINED_NETWORK and LOST_NETWORK but leaves the stored status
     * unchanged for them.
     */
    public enum ConnectionStatus {
        CONNECTING,
        GAINED_NETWORK,
        LOST_NETWORK,
        NO_CONNECTION,
        CONNECTED
    }

    public HLGaldrClientState getClientState() {
        return mClientState;
    }

    /**
     * Synchronized together with setCallIntent, so a concurrently set intent is either taken by
     * this transition or left for the next one. An equal state returns early and leaves any
     * pending intent waiting. A real change does four things in order: it logs the change, reloads
     * recent calls when entering NO_ACTIVE_SESSION, installs the new state with its back
     * reference, and then replays any pending intent on that new state.
     */
    public synchronized void setClientState(HLGaldrClientState newState) {
        // Runs before the equality check, so even a repeated NoActiveSession clears the active
        // entry info.
        if (newState instanceof NoActiveSession) {
            setActiveGaldrCallEntryInfo(null);
        }
        // Same state: no log, no recent-calls reload and no intent dispatch.
        if (mClientState != null && mClientState.equals(newState)) {
            Timber.d(">>>>>>> trying to change to the same state");
            return;
        }

        Timber.d(">>>>>> changing state from: %s to %s", (mClientState != null ? mClientState.getClass().getSimpleName() : "null"), newState.getClass().getSimpleName());
        sendUserLogEvent(LogLevel.DEBUG, "Setting GaldrClient state: " + newState.toString());

        // Recent calls are reloaded each time the client returns to having no active session, so a
        // finished call appears in the list.
        if (HLGaldrClientState.States.NO_ACTIVE_SESSION.isEqualTo(newState)) {
            updateRecentCalls();
        }

        mClientState = newState;
        // State objects call back into this client through this reference, so it must be set
        // before any intent is dispatched on the state.
        mClientState.setHlGaldrClient(this);

        // The intent is dispatched to the state object just installed and cleared afterwards, so
        // it fires at most once.
        if (mCallIntent != null) {
            switch(mCallIntent.getIntent()) {
                // Leaves using the current entry info and the end reason carried by the intent.
                case LEAVE: {
                    getClientState().leaveVideoSession(new LeaveVideoSessionEvent(mActiveGaldrVideoEntryInfo, mCallIntent.getCallEndReason()));
                    break;
                }
                // A session that is already active is left first, with the intent's end reason,
                // and then a session with the intent's contact is started.
                case JOIN_CONTACT: {
                    BriefContact contact = mCallIntent.getContact();
                    if (mActiveGaldrVideoEntryInfo != null) {
                        getClientState().leaveVideoSession(new LeaveVideoSessionEvent(mActiveGaldrVideoEntryInfo, mCallIntent.getCallEndReason()));
                    }
                    getClientState().startVideoSession(new StartVideoSessionEvent(contact));
                    break;
                }
                // Same leave-first rule as JOIN_CONTACT, followed by a connection to the help
                // space URL carried by the intent.
                case JOIN_HELP_SPACE: {
                    String helpSpaceUrl = mCallIntent.getHelpSpaceUrl();
                    if (mActiveGaldrVideoEntryInfo != null) {
                        getClientState().leaveVideoSession(new LeaveVideoSessionEvent(mActiveGaldrVideoEntryInfo, mCallIntent.getCallEndReason()));
                    }
                    getClientState().connectToHelpSpace(new ConnectToHelpSpaceEvent(helpSpaceUrl));
                    break;
                }
            }
            mCallIntent = null;
        }
    }

    /**
     * Only stores the intent, which runs at the next state change. A later call replaces an intent
     * that has not run yet.
     */
    public synchronized void setCallIntent(CallIntent intent) {
        mCallIntent = intent;
    }

    public IAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * True only for CONNECTED; CONNECTING and the network-only statuses count as not connected.
     */
    public boolean isConnected() {
        Timber.d("andr-2080 mConnectionStatus: %s", mConnectionStatus);
        return mConnectionStatus == ConnectionStatus.CONNECTED;
    }

    public boolean isConnecting() {
        return mConnectionStatus == ConnectionStatus.CONNECTING;
    }

    /**
     * Asks the video manager rather than mClientState, so the answer reflects whether media is
     * active, not the signalling state.
     */
    public boolean isInCall() {
        return HLGssVideoManager.getInstance().isInCall();
    }

    /**
     * CONNECTING is taken only from NO_CONNECTION, so a CONNECTING report that arrives while
     * CONNECTED leaves the status at CONNECTED. NO_CONNECTION always runs onLostConnection before
     * storing, even when the status is already NO_CONNECTION. CONNECTED is always stored.
     */
    public synchronized void setConnectionStatus(ConnectionStatus connectionStatus) {
        Timber.d("andr-2080 setConnectionStatus: %s", connectionStatus.toString());
        switch (connectionStatus) {
            case LOST_NETWORK: {
                break;
            }
            case GAINED_NETWORK: {
                break;
            }
            case CONNECTING: {
                if (mConnectionStatus == ConnectionStatus.NO_CONNECTION) {
                    mConnectionStatus = connectionStatus;
                }
                break;
            }
            case NO_CONNECTION: {
                // Runs before the status field changes, while the previous status is still
                // visible.
                onLostConnection();
                mConnectionStatus = connectionStatus;
                break;
            }
            case CONNECTED: {
                mConnectionStatus = connectionStatus;
                break;
            }
        }
    }

    /*
     * If the user had passed the disclaimer check, mark them as not
     * authenticated.
     */
    private void onLostConnection() {
        if (authenticationManager.isPassedDisclaimerCheck()) {
            Timber.d("onLostConnection");
            authenticationManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
        }
    }

    public UserInterface getCurrentUser() {
        return mCurrentUser;
    }


    /**
     * Null becomes HLUser.NULL_USER, so the getters below can call mCurrentUser without a null
     * check.
     */
    void setCurrentUser(UserInterface currentUser) {
        if (currentUser == null) {
            mCurrentUser = HLUser.NULL_USER;
        } else {
            mCurrentUser = currentUser;
        }
    }

    public HLVideoEntryInfo getActiveGaldrCallEntryInfo() {
        return mActiveGaldrVideoEntryInfo;
    }

    public void setActiveGaldrCallEntryInfo(HLVideoEntryInfo info) {
        mActiveGaldrVideoEntryInfo = info;
    }

    /**
     * True only when an entry exists and its session id equals the help space session id that
     * getUserHelpSpaceUrl stores on the user. equals is called on the entry's session id, so that
     * id must not be null.
     */
    public boolean isActiveSessionMyHelpSpace() {
        return mActiveGaldrVideoEntryInfo != null &&
            mActiveGaldrVideoEntryInfo.getSessionId().equals(mCurrentUser.getHelpSpaceSessionId());
    }

    /**
     * Permissions are cleared at once. Resetting the user, stopping diagnostics and marking the
     * user unauthenticated are attached as a callback on the unregister deferred, after an errback
     * that only logs. When no one is signed in, only the permission reset happens.
     */
    public void logout() {
        HLPermissions.reset();
        if (mCurrentUser != HLUser.NULL_USER) {
            Deferred deferred = unregisterConnection();
            deferred.addErrback(e -> {
                Timber.e(e, "couldn't unregister");
                return false;
            });
            deferred.addCallback(o -> {
                shutdownDiagnosticPoolThread();
                mCurrentUser = HLUser.NULL_USER;
                authenticationManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
                return true;
            });
        }
    }

    /**
     * These accessors read straight from mCurrentUser, so with NULL_USER they return whatever that
     * object holds.
     */
    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return mCurrentUser.getRecentGaldrSessions();
    }

    public ArrayList<RecentCall> getRecentCalls() {
        return mCurrentUser.getRecentCalls();
    }

    public Map<Serializable, ContactRequest> getIncomingContactRequests() {
        return mCurrentUser.getIncomingContactRequests();
    }

    public Serializable getId() {
        return mCurrentUser.getId();
    }

    public String getName() {
        return mCurrentUser.getName();
    }

    public String getAvatarUrl() {
        return mCurrentUser.getAvatar().getUrl();
    }

    public String getEmail() {
        return mCurrentUser.getEmail();
    }
    public String getUserName() { return  mCurrentUser.getUsername(); }

    /**
     * Each enterprise getter asks getDefaultEnterprise twice. Without an enterprise they return an
     * empty name, a null color, product name or avatar URL, and -1 for the id.
     */
    public String getEnterpriseName() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getName();
        }
        return "";
    }

    public Integer getEnterpriseColor() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getColor();
        }
        return null;
    }

    public String getProductName() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getProductName();
        }
        return null;
    }

    public String getEnterpriseDefaultAvatarUrl() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getDefaultAvatarUrl();
        }
        return null;
    }

    /**
     * Unlike getEnterpriseColor, which returns null, this returns -1 when there is no default
     * enterprise.
     */
    public Integer getEnterpriseId() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getId();
        }
        return -1;
    }

    /**
     * Chains account creation and then authentication with the new email and password; the value
     * authenticate returns is passed on to the next step. The avatar upload is chained after that
     * only when image bytes are given. The errback logs the message and returns the throwable
     * instead of throwing it.
     */
    public Deferred createUser(String name, String password, String email, byte[] avatarImage) {
        Timber.d("createUser");
        final Deferred deferred;
        // Called directly on mGaldrClient because no auth token exists yet; the two trailing
        // arguments are empty strings.
        deferred = mGaldrClient.userCreate(name, password, email, "", "");
        deferred.addBlocks(o -> {
            Timber.d("createUser callback");
            return authenticationManager.authenticate(email, password);
        }, e -> {
            Timber.e("Error creating user: %s", e.getLocalizedMessage());
            return e;
        });

        if (avatarImage != null) {
            deferred.addCallback(o -> setUserAvatar(avatarImage));
        }

        return deferred;
    }

    /**
     * Works in two steps. First it fetches the personal room URL and stores it on the user. Then
     * it creates a session for that room and records the session id, which
     * isActiveSessionMyHelpSpace compares against. Returning deferred2 from the callback makes the
     * session creation part of this chain. A URL failure blanks the stored URL, posts the event
     * carrying the error and rethrows.
     */
    public Deferred getUserHelpSpaceUrl() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("getUserHelpSpaceUrl");
            return mGaldrClient.userGetPersonalRoomUrl(mCurrentUser.getAuthToken());
        }, true).call();
        deferred.addBlocks(url -> {
            mCurrentUser.setHelpSpaceUrl(getContext(), (String)url);

            // The session is created from getHelpSpaceUrlForGaldr, not from the raw url string
            // stored just above.
            Deferred deferred2 = createSessionForHelpSpace(mCurrentUser.getHelpSpaceUrlForGaldr());
            deferred2.addBlocks((Callback<GaldrSession>) session -> {
                Timber.d("setting help space session id to: %s", session.getId());
                mCurrentUser.setHelpSpaceSessionId(session.getId());
                return session;
            }, e -> {
                Timber.e("Error getting help space session");
                e.printStackTrace();
                return false;
            });

            return deferred2;
        }, e -> {
            mCurrentUser.setHelpSpaceUrl(getContext(), "");
            EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent(e));
            throw (Exception) e;
        });
        // Last pair in the chain: the callback posts the event without an error, and the errback
        // returns false instead of rethrowing.
        deferred.addBlocks(
                new Callback<Object>() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent());
                        return true;
                    }
                }, e -> false
        );

        return deferred;
    }

    /**
     * Uses the SafeGaldrCallable constructor without the boolean flag. On success it copies the
     * Account into mCurrentUser, calls setUnavailabilityTimer and posts UpdateUserInfoEvent. On
     * failure it posts the event carrying the error and rethrows.
     */
    public Deferred updateUserInfo() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserInfo");
            return mGaldrClient.userGetInfo(mCurrentUser.getAuthToken());
        }).call();
        deferred.addBlocks(o -> {
            Account contact = (Account) o;
            mCurrentUser.setFromAccount(contact);
            setUnavailabilityTimer();
            EventBus.getDefault().post(new UpdateUserInfoEvent());

            return true;
        },e -> {
            EventBus.getDefault().post(new UpdateUserInfoEvent(e));
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * The server replies with the stored Avatar, and that object replaces the local one, so the
     * local copy reflects what the server kept rather than the uploaded bytes. On failure the
     * errback posts the error event, logs, and returns false.
     */
    public Deferred setUserAvatar(final byte[] image) {
        @SuppressWarnings("HandlerLeak")
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserAvatar");
            return mGaldrClient.userSetAvatar(mCurrentUser.getAuthToken(), image);
        }, true).call();
        deferred.addBlocks(o -> {
            mCurrentUser.setAvatar((Avatar)o);
            EventBus.getDefault().post(new AvatarChangedEvent());

            return true;
        }, e-> {
            EventBus.getDefault().post(new AvatarChangedEvent(e));
            Timber.e(e, "error changing avatar");
            e.printStackTrace();
            return false;
        });

        return deferred;
    }

    /**
     * The local email changes only after the server accepts it. No event is posted, and failures
     * are rethrown to whoever attached later blocks.
     */
    public Deferred setUserEmail(final String email) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserEmail");
            return mGaldrClient.userSetEmail(mCurrentUser.getAuthToken(), email);
        }, true).call();
        deferred.addBlocks(o -> {
            mCurrentUser.setEmail(email);

            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Same pattern as setUserName: update the local field and post LocationChangedEvent on
     * success, or post it with the error and return false on failure.
     */
    public Deferred setUserLocation(final String location) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserLocation");
            return mGaldrClient.userSetLocation(mCurrentUser.getAuthToken(), location);
        }, true).call();
        deferred.addBlocks(o -> {
            mCurrentUser.setLocation(location);
            EventBus.getDefault().post(new LocationChangedEvent());
            return true;
        }, e-> {
            Timber.e(e, "error changing location");
            EventBus.getDefault().post(new LocationChangedEvent(e));
            return false;
        });

        return deferred;
    }

    /**
     * The local name is updated only after the server accepts it; a failure is logged, reported
     * through NamedChangedEvent with the error, and turned into false.
     */
    public Deferred setUserName(final String name) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserName");
            return mGaldrClient.userSetName(mCurrentUser.getAuthToken(), name);
        }, true).call();
        deferred.addBlocks(o -> {
            mCurrentUser.setName(name);
            EventBus.getDefault().post(new NamedChangedEvent());

            return true;
        }, e -> {
            Timber.e(e, "error changing name");
            EventBus.getDefault().post(new NamedChangedEvent(e));
            return false;
        });

        return deferred;
    }

    /**
     * Returns the request's deferred with no blocks attached: no local field changes and no event.
     */
    public Deferred setUserOnCall(final boolean onCall) {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("setUserOnCall");
            return mGaldrClient.userSetOnCall(mCurrentUser.getAuthToken(), onCall);
        }, true).call();
    }

    /**
     * No local state holds the password, so only PasswordChangedEvent is posted, carrying the
     * error when the change fails.
     */
    public Deferred setUserPassword(final String oldPassword, final String newPassword) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserPassword");
            return mGaldrClient.userSetPassword(mCurrentUser.getAuthToken(), oldPassword, newPassword);
        }, true).call();
        deferred.addBlocks(o -> {
            Timber.v("password changed");
            EventBus.getDefault().post(new PasswordChangedEvent());
            return true;
        }, e -> {
            Timber.e(e, "error changing password");
            EventBus.getDefault().post(new PasswordChangedEvent(e));
            return false;
        });

        return deferred;
    }

    /**
     * Stores the value as the user's mobile phone on success and posts PhoneChangedEvent, or posts
     * it with the error and returns false.
     */
    public Deferred setUserPhone(final String phone) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserPhone");
            return mGaldrClient.userSetPhone(mCurrentUser.getAuthToken(), phone);
        }, true).call();
        deferred.addBlocks(o -> {
            mCurrentUser.setMobilePhone(phone);
            EventBus.getDefault().post(new PhoneChangedEvent());
            return true;
        }, e -> {
            Timber.e(e, "error changing phone");
            EventBus.getDefault().post(new PhoneChangedEvent(e));
            return false;
        });

        return deferred;
    }

    /**
     * Same pattern as setUserName, with TitleChangedEvent.
     */
    public Deferred setUserTitle(final String title) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserTitle");
            return mGaldrClient.userSetTitle(mCurrentUser.getAuthToken(), title);
        }, true).call();
        deferred.addBlocks(o -> {
            mCurrentUser.setTitle(title);
            EventBus.getDefault().post(new TitleChangedEvent());

            return true;
        }, e -> {
            Timber.e(e, "error changing title");
            EventBus.getDefault().post(new TitleChangedEvent(e));
            return false;
        });

        return deferred;
    }

    /**
     * minutes and message go to the server as given, and the result is reduced to true or false.
     * The local user is not changed here.
     */
    public Deferred setUserUnavailable(int minutes, final String message) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserUnavailable");
            return mGaldrClient.userSetUnavailable(mCurrentUser.getAuthToken(), minutes, message);
        }, true).call();
        deferred.addBlocks(o -> true, e -> false);

        return deferred;
    }

    /**
     * Like setUserEmail: the local field changes only on success, no event is posted, and failures
     * are rethrown.
     */
    public Deferred setUserUsername(final String username){
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserUsername");
            return mGaldrClient.userSetUsername(mCurrentUser.getAuthToken(), username);
        }, true).call();

        deferred.addBlocks(o -> {
            mCurrentUser.setUsername(username);

            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Like setUserUsername, but for the status string.
     */
    public Deferred setUserStatus(final String status){
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserStatus");
            return mGaldrClient.userSetStatus(mCurrentUser.getAuthToken(), status);
        }, true).call();

        deferred.addBlocks(o -> {
            mCurrentUser.setStatus(status);

            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * The result is reduced to true; a failure is logged and reduced to false.
     */
    public Deferred cancelUserUnavailable() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("cancelUserUnavailable");
            return mGaldrClient.userCancelUnavailable(mCurrentUser.getAuthToken());
        }, true).call();
        deferred.addBlocks(o -> true, e -> {
                Timber.e(e, "Error canceling unavailable");
                return false;
        });

        return deferred;
    }

    /**
     * No auth token and no SafeGaldrCallable: the request goes straight to mGaldrClient with only
     * the email.
     */
    public Deferred resetUserPassword(final String email) {
        return mGaldrClient.userResetPassword(email);
    }

    /**
     * Same as resetUserPassword: sent directly, with the email as the only input.
     */
    public Deferred resendUserConfirmation(final String email) {
        return mGaldrClient.userResendConfirmation(email);
    }

    /**
     * The server yields either one Enterprise or Boolean.FALSE. The user's enterprise map is
     * always replaced before OnEnterpriseUpdatedEvent is posted. If the result is an enterprise
     * with id 7, the map becomes {7: that enterprise}; if it is FALSE, the map becomes empty.
     */
    public Deferred updateUserEnterprises() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserEnterprises");
            return mGaldrClient.userGetEnterprises(mCurrentUser.getAuthToken());
        }, true).call();
        deferred.addBlocks(o -> {
            SparseArray<Enterprise> enterprises = new SparseArray<>();
            if (o != Boolean.FALSE) {
                Enterprise result = (Enterprise) o;
                enterprises.put(result.getId(), result);
            }

            mCurrentUser.setEnterprises(enterprises);

            EventBus.getDefault().post(new OnEnterpriseUpdatedEvent());

            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * The result is passed on cast to PaginatedResult and nothing is stored on the user;
     * refreshUser asks for the first 100 groups.
     */
    public Deferred updateUserOnCallGroups(final String queryString, final int page, final int pageSize) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserOnCallGroups");
            return mGaldrClient.userGetOnCallGroups(mCurrentUser.getAuthToken(), queryString, page, pageSize);
        }, true).call();
        deferred.addBlocks(o -> (PaginatedResult) o, e -> { throw (Exception) e;});

        return deferred;
    }

    /**
     * Runs without the auth token and with the flag set to false; the branding object is passed on
     * unchanged.
     */
    public Deferred getUserBranding(int brandingId) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.userGetBranding(brandingId), false).call();
        deferred.addBlocks(new Callback<BrandingV421>() {
                               @Override
                               public BrandingV421 cb(BrandingV421 brandingV421) throws Exception {
                                   return brandingV421;
                               }
                           },
                e -> {throw (Exception) e;});

        return deferred;
    }

    /**
     * Fetches one contact by id and passes it on unchanged.
     */
    public Deferred getContact(final int id) {
        Deferred deferred = new SafeGaldrCallable(this, () ->
                mGaldrClient.userGetContact(mCurrentUser.getAuthToken(), id), true).call();
        deferred.addBlocks(new Callback<BriefContact>() {
                               @Override
                               public Object cb(BriefContact o) throws Exception {
                                   return o;
                               }
                           },
                e -> {throw (Exception) e;});

        return deferred;
    }

    /**
     * Defaults to an empty query, page 1 and 100 entries per page.
     */
    public Deferred updateUserContacts() {
        return updateUserContacts("", 1, 100);
    }

    /**
     * The page is returned to the caller as received and nothing is stored on the user.
     */
    public Deferred updateUserContacts(final String queryString, final int page, final int pageSize) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserContacts");
            return mGaldrClient.userGetContacts(mCurrentUser.getAuthToken(), queryString, page, pageSize);
        }, true).call();
         deferred.addBlocks(o -> {
             return o;

         }, e -> {throw (Exception) e;});

         return deferred;
    }

    /**
     * Enterprise users get their default enterprise's policy, using the enterprise token. If the
     * user is in an enterprise but none is set as default, an already failed deferred from
     * raiseError is returned before any blocks are attached, so no event is posted. Other users
     * get the public policy, with no token.
     */
    public Deferred getPasswordPolicy() {
        Deferred deferred;
        if (getCurrentUser().inEnterprise()) {
            if (getDefaultEnterprise() == null) {
                return mGaldrClient.raiseError(new Exception("no enterprise"));
            }
            deferred = new SafeGaldrCallable(this, () -> mGaldrClient.enterprisePasswordPolicy(getDefaultEnterprise().getToken()), true).call();
        } else {
            deferred = mGaldrClient.userPasswordPolicy();
        }

        deferred.addBlocks(o -> {
                    Timber.d("success getting password policy");
                    EventBus.getDefault().post(new PasswordPolicyRetrievedEvent((PasswordPolicy)o));
                    return o;
                },
                e -> {
                    Timber.e(e, "error getting password policy");
                    throw (Exception) e;
                });

        return deferred;
    }

    /**
     * FriendInvitedEvent is posted in both outcomes, carrying the error on failure, and the
     * failure is then rethrown.
     */
    public Deferred createContactRequest(final String email, final String message) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("createContactRequest");
            return mGaldrClient.contactRequestCreate(mCurrentUser.getAuthToken(), email, message);
        }, true).call();
        deferred.addBlocks(o -> {
            EventBus.getDefault().post(new FriendInvitedEvent());
            return true;
        }, e -> {
            EventBus.getDefault().post(new FriendInvitedEvent(e));
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Replaces the whole incoming map with a fresh one keyed by request id; when ids repeat, the
     * last request wins, and an empty array leaves an empty map. ContactRequestsUpdatedEvent tells
     * listeners which direction changed.
     */
    public Deferred updateIncomingContactRequests() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateIncomingContactRequests");
            return mGaldrClient.contactRequestGetIncoming(mCurrentUser.getAuthToken());
        }, true).call();

        deferred.addBlocks(o -> {
            ContactRequest[] contactRequests = (ContactRequest[]) o;
            Map<Serializable, ContactRequest> requests = new HashMap<>();
            for (ContactRequest thisOne: contactRequests) {
                requests.put(thisOne.getId(), thisOne);
            }
            mCurrentUser.setIncomingContactRequests(requests);
            EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.INCOMING));

            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Mirrors updateIncomingContactRequests for the outgoing map, and also logs failures before
     * rethrowing them.
     */
    public Deferred updateOutgoingContactRequests() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateOutgoingContactRequests");
            return mGaldrClient.contactRequestGetOutgoing(mCurrentUser.getAuthToken());
        }, true).call();
        deferred.addBlocks(o -> {
            ContactRequest[] contactRequests = (ContactRequest[]) o;
            Map<Serializable, ContactRequest> requests = new HashMap<>();
            for (ContactRequest thisOne: contactRequests) {
                requests.put(thisOne.getId(), thisOne);
            }
            mCurrentUser.setOutgoingContactRequests(requests);
            EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.OUTGOING));

            return true;
        }, e -> {
            Timber.e(e, "Error updating outgoing contact requests");
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Only CANCEL changes local state here, by dropping the request from the outgoing map. Other
     * actions leave both maps as they are.
     */
    public Deferred updateContactRequest(final Serializable requestId,
                                         final ContactRequestAction action) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateContactRequest");
            return mGaldrClient.contactRequestUpdate(mCurrentUser.getAuthToken(), requestId, action);
        }, true).call();
        deferred.addBlocks(o -> {
            switch (action) {
                case CANCEL:
                    mCurrentUser.getOutgoingContactRequests().remove(requestId);
                    break;

                default:
                    break;
            }
            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Returns the raw request deferred; no blocks are attached and no local state changes.
     */
    public Deferred sendContactInvite(final int contactId) {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("sendContactInvite");
            return mGaldrClient.contactSendInvite(mCurrentUser.getAuthToken(), contactId);
        }, true).call();
    }

    /**
     * Only an accepted disclaimer notifies authenticationManager, passing false. Declining just
     * passes the server result on.
     */
    public Deferred disclaimerAccept(final boolean accepted) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("disclaimerAccept");
            return mGaldrClient.disclaimerAccept(mCurrentUser.getAuthToken(), accepted);
        }, true).call();
        deferred.addBlocks(o -> {
            if (accepted) {
                authenticationManager.onDisclaimerAccept(false);
            }
            return o;
        }, e -> {
            Timber.e(e, "error accepting disclaimer");
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Runs with the flag set to false. The server result is passed through and failures are logged
     * and rethrown.
     */
    public Deferred disclaimerAcceptForMeetingRoom(final String serialId, final boolean accepted) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("disclaimerAcceptForMeetingRoom");
            return mGaldrClient.disclaimerAcceptForMeetingRoom(mCurrentUser.getAuthToken(), serialId, accepted);
        }, false).call();
        deferred.addBlocks(o -> o, e -> {
            Timber.e(e, "error accepting disclaimer for meeting room");
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Passes the result on cast to Disclaimer; failures are logged and rethrown.
     */
    public Deferred disclaimerGet() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("disclaimerGet");
            return mGaldrClient.disclaimerGet(mCurrentUser.getAuthToken());
        }, true).call();
        deferred.addBlocks(o -> (Disclaimer)o, e -> {
            Timber.e(e, "error getting disclaimer");
            throw (Exception) e;
        });

        return deferred;
    }

    public Deferred disclaimerGetForMeetingRoom(final String serialId) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("disclaimerGetForMeetingRoom");
            return mGaldrClient.disclaimerGetForMeetingRoom(mCurrentUser.getAuthToken(), serialId);
        }, false).call();
        deferred.addBlocks(o -> o, e -> {
            Timber.e(e, "error getting disclaimer for meeting room.");
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * HLPermissions is a global set: it is reset, and then each returned string is enabled, so any
     * permission missing from the reply ends up disabled. refreshUser checks has_personal_room and
     * call_rollover later in its chain, which depends on this step having finished first.
     */
    public Deferred updateUserPermissions() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserPermissions");
            return mGaldrClient.userGetPermissions(mCurrentUser.getAuthToken());
        }).call();
        deferred.addBlocks(o -> {
            HLPermissions.reset();
            for (Object permission : (Object[]) o){
                HLPermissions.enable((String) permission);
            }
            EventBus.getDefault().post(new UserPermissionsUpdatedEvent());
            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * The result of the user search is passed on unchanged.
     */
    public Deferred searchUsers(final String queryString, final int maxResults) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("searchUsers");
            return mGaldrClient.searchUser(mCurrentUser.getAuthToken(), queryString, maxResults);
        }, true).call();
        deferred.addBlocks(o -> o, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Uses the constructor without the flag; the reply is reduced to true.
     */
    public Deferred recommendSyncAddressBook(ArrayList<String> phoneNumbers) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("recommendSyncAddressBook");
            return mGaldrClient.recommendSyncAddressbook(mCurrentUser.getAuthToken(), phoneNumbers);
        }).call();
        deferred.addBlocks(o -> true, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Resolves to the deleted contact's id rather than the server reply.
     */
    public Deferred deleteContact(final Integer id) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("deleteContact");
            return mGaldrClient.contactDelete(mCurrentUser.getAuthToken(), id);
        }, true).call();

        deferred.addBlocks(o -> id, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Resolves to true on success; failures are rethrown.
     */
    public Deferred favoriteContact(final Serializable id, final boolean shouldBeFavorite) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("favoriteContact");
            return mGaldrClient.contactFavorite(mCurrentUser.getAuthToken(), id, shouldBeFavorite);
        }, true).call();

        deferred.addBlocks(o -> true, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Same as favoriteContact, for groups.
     */
    public Deferred favoriteGroup(final Serializable id, final boolean shouldBeFavorite) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("favoriteGroup");
            return mGaldrClient.groupFavorite(mCurrentUser.getAuthToken(), id, shouldBeFavorite);
        }, true).call();

        deferred.addBlocks(o -> true, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Only a callback is attached, so failures pass through without being logged here.
     */
    public Deferred updateFavoriteContacts(final String query, final int page, final int pageSize) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateFavoriteContacts");
            return mGaldrClient.userSearchFavorites(mCurrentUser.getAuthToken(), query, page, pageSize);
        }, true).call();

        deferred.addCallback(
                new Callback<PaginatedResult>() {
                    @Override
                    public Object cb(PaginatedResult o) throws Exception {
                        return o;
                    }
                }
        );

        return deferred;
    }

    /**
     * Same shape as updateFavoriteContacts, for on-call group favorites.
     */
    public Deferred updateFavoriteOnCallGroups(final String query, final int page, final int pageSize) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateFavoriteOnCallGroups");
            return mGaldrClient.userSearchOnCallGroupFavorites(mCurrentUser.getAuthToken(), query, page, pageSize);
        }, true).call();

        deferred.addCallback(
                new Callback<PaginatedResult>() {
                    @Override
                    public Object cb(PaginatedResult o) throws Exception {
                        return o;
                    }
                }
        );

        return deferred;
    }

    /**
     * Adds or replaces one entry in the user's enterprise map, keyed by id, without posting any
     * event.
     */
    public Deferred updateEnterpriseInfo(final String token) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.enterpriseGetInfo(mCurrentUser.getAuthToken(), token), true).call();
        deferred.addBlocks(o -> {
            Enterprise enterprise = (Enterprise) o;
            mCurrentUser.getEnterprises().put(enterprise.getId(), enterprise);

            return true;
        }, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Without a default enterprise, the callable returns a failed deferred from raiseError. On
     * success the entries of the page replace the default enterprise's contacts, so only the most
     * recently fetched page is kept there. A NullPointerException while storing them is swallowed,
     * and the result is still returned.
     */
    public Deferred searchEnterpriseUsers(final String queryString, final int page, final int pageSize) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            if (mCurrentUser.getDefaultEnterprise()!= null) {
                return mGaldrClient.enterpriseSearchUsers(mCurrentUser.getDefaultEnterprise().getToken(), mCurrentUser.getAuthToken(), queryString, page, pageSize);
            }
            return mGaldrClient.raiseError(new IllegalStateException("User doesn't belong to an enterprise."));
        }, true).call();
        deferred.addBlocks(
                o -> {
                    PaginatedResult result = (PaginatedResult) o;
                    Timber.d("search got enterprise users " + queryString + " results: " + result.getTotalEntries());
                    try {
                        mCurrentUser.getDefaultEnterprise().setContacts(result.getEntries());
                    } catch (NullPointerException e) {
                    }
                    return result;
                },
                e -> {
                    Timber.e(e, "Error getting enterprise users");
                    throw (Exception) e;
                });

        return deferred;
    }

    /**
     * Defaults to an empty query, page 1 and 50 entries per page.
     */
    public Deferred updateEnterpriseContacts() {
        return updateEnterpriseContacts("", 1, 50);
    }

    /**
     * Stores the page on the default enterprise in the same way as searchEnterpriseUsers,
     * overwriting any earlier page.
     */
    public Deferred updateEnterpriseContacts(String queryString, int page, int pageSize) {
        Deferred deferred = new SafeGaldrCallable(this,
                () -> mGaldrClient.enterpriseGetContacts(mCurrentUser.getAuthToken(), queryString, page, pageSize), true).call();
        deferred.addBlocks(
                o -> {
                    PaginatedResult result = (PaginatedResult) o;
                    Timber.d("search got our enterprise contacts " + queryString + " results: " + result.getTotalEntries());
                    try {
                        mCurrentUser.getDefaultEnterprise().setContacts(result.getEntries());
                    } catch (NullPointerException e) {
                    }
                    return result;
                },
                e -> {
                    Timber.e(e, "Error getting enterprise contacts");
                    throw (Exception) e;
                });

        return deferred;
    }

    /**
     * Searches across every contact source; the result is passed through, and failures are logged
     * and rethrown.
     */
    public Deferred searchAllContacts(String queryString, int page, int pageSize) {
        Deferred deferred = new SafeGaldrCallable(this,
                () -> mGaldrClient.userSearchAllContacts(mCurrentUser.getAuthToken(), queryString, page, pageSize), true).call();
        deferred.addBlocks(
                o -> o,
                e -> {
                    Timber.e(e, "Error searching all contacts");
                    throw (Exception) e;
                });
        return deferred;
    }

    /**
     * Sends only the enterprise token and resolves to true rather than to the returned user list.
     */
    public Deferred getEnterpriseUsers(final String token) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.enterpriseGetUsers(token), true).call();
        deferred.addBlocks(o -> true, e -> {
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Without a default enterprise, a failed deferred from raiseError is returned; otherwise the
     * tags are passed on unsorted.
     */
    public Deferred getEnterpriseCallTags() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            if (getDefaultEnterprise() != null) {
                return mGaldrClient.enterpriseGetCallTags(getDefaultEnterprise().getToken());
            }

            return mGaldrClient.raiseError(new Exception("no enterprise"));
        }, true).call();
        deferred.addBlocks(new Callback<String[]>() {
            @Override
            public Object cb(String[] o) throws Exception {
                return o;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable f) throws Exception {
                throw (Exception) f;
            }
        });

        return deferred;
    }

    /**
     * Sent directly on mGaldrClient, without SafeGaldrCallable or a token.
     */
    public Deferred setDeviceState(String state) {
        return mGaldrClient.deviceSetState(state);
    }

    /**
     * Removes this push id from the signed-in user's devices. Success resolves to true; failures
     * are logged and rethrown.
     */
    public Deferred deleteDevicePushId(String pushId) {
        Timber.d("andr-1274 deleteDevicePushId");
        Deferred deferred = new SafeGaldrCallable(this, () ->
            mGaldrClient.deviceDeletePushId(mCurrentUser.getAuthToken(), pushId), true).call();
        deferred.addBlocks(o -> {
            Timber.d("andr-1274 deleteDevicePushId success");
            return true;
        }, e -> {
            Timber.e(e, "andr-1274 deleteDevicePushId failure");
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Registers the push id together with the device id derived from the current context.
     */
    public Deferred setDevicePushId(String pushId) {
        Deferred deferred = new SafeGaldrCallable(this, () ->
                mGaldrClient.deviceSetPushId(mCurrentUser.getAuthToken(), pushId, Util.getDeviceId(getContext())), true).call();

        deferred.addBlocks(o -> {
            Timber.d("device push id for contact: " + mCurrentUser.getId() + " set: " + pushId);
            return true;
        }, e -> {
            Timber.e(e, "error setting push id: ");
            e.printStackTrace();
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Queues instead of sending. Each event is stamped with the current user id so the drain loop
     * can skip events that belong to a different user.
     */
    private void sendDiagnosticAnalytics(Map<String, Object> parameters) {
        Timber.d("sendDiagnosticAnalytics");
        try {
            // the event is dropped when the queue is full
            diagnosticEvents.addLast(new DiagnosticEvent(mCurrentUser.getId(), parameters));
        } catch (IllegalStateException e) {}
    }


    /**
     * Sends a copy of the parameter map. A RetryErrback calls this same method again on failure.
     * Without an auth token it returns a failed deferred instead, and nothing is re-queued.
     */
    private Deferred _sendDiagnosticAnalytics(Map<String, Object> parameters) {
        if (!TextUtils.isEmpty(mCurrentUser.getAuthToken())) {
            Deferred deferred = mGaldrClient.diagnosticAnalytics(mCurrentUser.getAuthToken(), new HashMap<>(parameters));
            deferred.addErrback(new RetryErrback(this, () -> _sendDiagnosticAnalytics(parameters)));
            return deferred;
        } else {
            return mGaldrClient.raiseError(new Exception("no user to send diagnostic analytics"));
        }
    }

    /**
     * Queues a log archive for upload under the uploadId that the server sent with its log
     * request.
     */
    private void sendDiagnosticUploadLogFile(String uploadId, byte[] file) {
        Timber.d("sendDiagnosticAnalytics");
        try {
            // the event is dropped when the queue is full
            diagnosticEvents.addLast(new DiagnosticEvent(mCurrentUser.getId(), uploadId, file));
        } catch (IllegalStateException e) {}
    }

    /**
     * Uploads the archive together with the device id. Retries work the same way as in
     * _sendDiagnosticAnalytics, and the same no-token rule applies.
     */
    private Deferred _sendDiagnosticUploadLogFile(String uploadId, byte[] file) {
        if (!TextUtils.isEmpty(mCurrentUser.getAuthToken())) {
            Deferred deferred = mGaldrClient.diagnosticUploadLogFile(mCurrentUser.getAuthToken(), Util.getDeviceId(getContext()), uploadId, file);
            deferred.addErrback(new RetryErrback(this, () -> _sendDiagnosticUploadLogFile(uploadId, file)));
            return deferred;
        } else {
            return mGaldrClient.raiseError(new Exception("no user to send diagnostic analytics"));
        }
    }

    /**
     * Ties this device id to the user's token on the server; logout undoes this through
     * unregisterConnection.
     */
    public Deferred registerConnection() {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("registerConnection");
            return mGaldrClient.connRegister(mCurrentUser.getAuthToken(), Util.getDeviceId(getContext()));
        }).call();
    }

    /**
     * Called only from logout, whose reset steps wait on this deferred.
     */
    private Deferred unregisterConnection() {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("andr-1274 unregisterConnection");
            return mGaldrClient.connUnregister(mCurrentUser.getAuthToken(), Util.getDeviceId(getContext()));
        }).call();
    }

    /**
     * Returns the raw request deferred; the comment list is not refreshed here.
     */
    public Deferred addCallComment(final String callId, final String comment) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.callAddComment(mCurrentUser.getAuthToken(), callId, comment), true).call();
    }

    /**
     * After success, recent calls are reloaded so the new tags show up there, and the server
     * result is passed on.
     */
    public Deferred addCallTags(final String callId, final String [] tags) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callAddTags(mCurrentUser.getAuthToken(), callId, tags), true).call();
        deferred.addBlocks(new Callback<Boolean>() {
                               @Override
                               public Object cb(Boolean result) throws Exception {
                                   updateRecentCalls();
                                   return result;
                               }
                           },
                new Errback() {
                    @Override
                    public Object eb(Throwable f) throws Exception {
                        throw (Exception) f;
                    }
                });
        return deferred;
    }

    /**
     * Uses the constructor without the flag and returns the raw request deferred.
     */
    public Deferred addCallAttachment(final String callId, final String description,
                                      final String name, final String type, final int length, final byte [] data) {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("addCallAttachment");
            return mGaldrClient.callAddAttachment(mCurrentUser.getAuthToken(), callId, description, name, type, length, data);
        }).call();
    }

    /**
     * Sorts the comments in place using CallComment's natural ordering before passing them on.
     */
    public Deferred getCallComments(final String callId) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callGetComments(mCurrentUser.getAuthToken(), callId), true).call();
        deferred.addCallback(new Callback<CallComment[]>() {
            @Override
            public CallComment[] cb(CallComment[] result) throws Exception {
                Arrays.sort(result);
                return result;
            }
        });

        return deferred;
    }

    /**
     * Runs with the flag set to false. The errback logs and returns an empty string instead of
     * rethrowing.
     */
    public Deferred getCallSurvey(final String callId) {
        Timber.d("getCallSurvey");
        Deferred deferred = new SafeGaldrCallable(this, () ->mGaldrClient.callGetSurvey(mCurrentUser.getAuthToken(), callId), false).call();
        deferred.addBlocks(new Callback<String>() {
            @Override
            public String cb(String result) throws Exception {
                Timber.d("gotCallSurvey");
                return result;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable f) throws Exception {
                Timber.e(f, "error getting survey url");
                return "";
            }
        });

        return deferred;
    }

    /**
     * Like addCallTags, this reloads recent calls after success, but it attaches only a callback,
     * so failures are not logged here.
     */
    public Deferred setCallTags(final String callId, final String [] callTags) {
        Deferred deferred = new SafeGaldrCallable(this, () ->  mGaldrClient.callSetTags(mCurrentUser.getAuthToken(), callId, callTags ), true).call();
        deferred.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean o) throws Exception {
                Timber.d("setCallTags success: %s", Arrays.toString(callTags));
                updateRecentCalls();
                return o;
            }
        });

        return deferred;
    }

    /**
     * Sorts the tags with the default-locale Collator, so the order follows the device's language
     * rules rather than raw character codes.
     */
    public Deferred getCallTags(final String callId) {
        Deferred deferred = new SafeGaldrCallable(this, () ->  mGaldrClient.callGetTags(mCurrentUser.getAuthToken(), callId), true).call();
        deferred.addCallback(new Callback<String[]>() {
            @Override
            public String[] cb(String[] result) throws Exception {
                Arrays.sort(result, Collator.getInstance());
                return result;
            }
        });

        return deferred;
    }

    /**
     * Runs with the flag set to false and passes the result on after logging.
     */
    public Deferred setCallRating(final String callId, final int rating) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callSetRating(mCurrentUser.getAuthToken(), callId, rating), false).call();
        deferred.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean o) throws Exception {
                Timber.d("setCallRating success");
                return o;
            }
        });

        return deferred;
    }

    /**
     * Uses the two-argument SafeGaldrCallable constructor and returns the raw deferred.
     */
    public Deferred createLink(final LinkType type, final String options) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.linkCreate(mCurrentUser.getAuthToken(), type, options)).call();
    }

    /**
     * Runs with the flag set to false and returns the raw deferred.
     */
    public Deferred getLinkInfo(final String linkId) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.linkGetInfo(mCurrentUser.getAuthToken(), linkId), false).call();
    }

    /**
     * Success and failure both end as a OneTimeUseLinkInviteResultEvent, and both blocks return
     * null. On failure the event carries BallyhooExceptionDB's error code when it is positive, and
     * the generic exception's code otherwise; a code of 0 or -3 therefore becomes the generic
     * code.
     */
    public Deferred sendLink(final String linkId,
                    final String recipientFirstName, final String recipientLastName,
                    final String recipientEmail, final String recipientPhone,
                    final String recipientMessage
    ) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.linkSend(mCurrentUser.getAuthToken(), linkId,
                recipientFirstName, recipientLastName, recipientEmail, recipientPhone, recipientMessage), true).call();
        deferred.addBlocks((OneTimeUseLinkInviteResult result) -> {
            EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(result));
            return null;
        }, new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                Timber.e(throwable);
                EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(null,
                        Optional.of(BallyhooExceptionDB.getErrorCode(throwable))
                                .filter(code -> code > 0)
                                .orElse(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode())));
                return null;
            }
        });
        return deferred;
    }

    /**
     * Each session method below forwards its arguments unchanged to sessionCalls.
     */
    public Deferred createSession(String requestId) {
        return sessionCalls.createSession(requestId);
    }

    public Deferred createSession(String[] contactIds) {
        return sessionCalls.createSession(contactIds);
    }

    public Deferred createSessionWithContact(int contactId) {
        return sessionCalls.createSessionWithContact(contactId);
    }

    public Deferred createSessionForHelpSpace(String helpSpaceUrl) {
        return sessionCalls.createSessionForHelpSpace(helpSpaceUrl);
    }

    public Deferred sessionAddUser(String sessionId, String userId) {
        return sessionCalls.sessionAddUser(sessionId, userId);
    }

    /**
     * Private because refreshUser is the only caller shown here.
     */
    private Deferred updateRecentSessions() {
        return sessionCalls.updateRecentSessions();
    }

    /**
     * A null reply leaves the stored list unchanged and posts no event; any other reply replaces
     * the list. The errback returns false instead of rethrowing. setClientState and the tag
     * setters call this method as well as refreshUser.
     */
    public Deferred updateRecentCalls() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateRecentCalls");
            return mGaldrClient.sessionGetRecentCalls(mCurrentUser.getAuthToken());
        }, true).call();
        deferred.addBlocks(o -> {
            if (o != null) {
                RecentCall[] calls = (RecentCall[]) o;
                ArrayList<RecentCall> recentCalls = new ArrayList<>();
                Collections.addAll(recentCalls, calls);
                mCurrentUser.setRecentCalls(recentCalls);
                EventBus.getDefault().post(new RecentCallsRefreshedEvent());
            }

            return true;
        }, e -> false);

        return deferred;
    }

    public Deferred getSessionById(String sessionId) {
        return sessionCalls.getSessionById(sessionId);
    }


    public Deferred sendSessionVideoRequest(String sessionId) {
        return sessionCalls.sendSessionVideoRequest(sessionId);
    }

    public Deferred sessionVideoInviteWitchContact(String sessionId, String message, int contactId, String requestId) {return sessionCalls.sessionVideoInviteWitchContact(sessionId, message, contactId, requestId); }

    /**
     * Gives an outgoing request 40000 ms to be answered.
     */
    public synchronized void startCallTimerOutgoing(final String sessionId) {
        startCallTimer(sessionId, 40000);
    }

    /**
     * Gives an incoming request 60000 ms before it is declined.
     */
    public synchronized void startCallTimerIncoming(final String sessionId) {
        Timber.d("andr-2078 startCallTimerIncoming");
        startCallTimer(sessionId, 60000);
    }

    /**
     * Removing all callbacks on the shared handler means only the most recently started timer can
     * fire. The Handler binds to the Looper of the thread that makes the first call. When the
     * timer fires, it acts only if the active entry still has the same session id. maxWait also
     * picks the branch: 40000 cancels an outgoing request when no call has started and the state
     * is SENT_VIDEO_REQUEST or HAS_ACTIVE_SESSION, while 60000 declines an incoming request still
     * in RECEIVED_VIDEO_REQUEST.
     */
    private void startCallTimer(final String sessionId, final int maxWait) {
        if (mCallTimeoutHandler == null) {
            mCallTimeoutHandler = new Handler();
        }

        mCallTimeoutHandler.removeCallbacksAndMessages(null);
        mCallTimeoutHandler.postDelayed(() -> {
            Timber.d("timer went off");
            // The session has already ended, so there is nothing to cancel or decline.
            if(mActiveGaldrVideoEntryInfo == null) return;

            if (TextUtils.equals(sessionId, mActiveGaldrVideoEntryInfo.getSessionId())) {
                // Compares against the same literals the two start methods pass, so any other
                // maxWait value matches neither branch.
                if (maxWait == 40000 && !isInCall()) {
                    if (HLGaldrClientState.States.SENT_VIDEO_REQUEST.isEqualTo(getClientState()) ||
                        HLGaldrClientState.States.HAS_ACTIVE_SESSION.isEqualTo(getClientState())) {
                        Timber.d("cancelling from our call timer");
                        getClientState().cancelVideoRequest(new CancelVideoRequestEvent(mActiveGaldrVideoEntryInfo, true));
                    }
                } else if (maxWait == 60000) {
                    // Only a request still waiting for an answer is declined; one already accepted
                    // is left alone.
                    if (HLGaldrClientState.States.RECEIVED_VIDEO_REQUEST.isEqualTo(getClientState())){
                        Timber.d("declining from our call timer");
                        getClientState().declineVideoRequest(new DeclineVideoRequestEvent(mActiveGaldrVideoEntryInfo, NoAnswerReason.CALL_NO_ANSWER_TIMEOUT));
                    }
                }
            }
        }, maxWait);
    }

    public Deferred acceptSessionVideoRequest(String sessionId, String requestId) {
        return sessionCalls.acceptSessionVideoRequest(sessionId, requestId);
    }

    public Deferred declineSessionVideoRequest(String sessionId, String requestId, NoAnswerReason reason, String galdrUser) {
        return sessionCalls.declineSessionVideoRequest(sessionId, requestId, reason, galdrUser);
    }

    public Deferred leaveSession(String sessionId) {
        return sessionCalls.leaveSession(sessionId);
    }

    public Deferred cancelVideoSessionRequest(String sessionId, String requestId) {
        return sessionCalls.cancelVideoSessionRequest(sessionId, requestId);
    }

    public Deferred getGssSessionAuth(final String sessionId) {
        return sessionCalls.getGssSessionAuth(sessionId);
    }

    public Deferred sendThirdPartyInvite(String sessionId, String recipientName, String recipientEmail, String recipientPhone, String recipientBody) {
        return sessionCalls.sendThirdPartyInvite(sessionId, recipientName, recipientEmail, recipientPhone, recipientBody);
    }

    public Deferred sessionGetHelp(int page, int pageSize) {
        return sessionCalls.sessionGetHelp(page, pageSize);
    }

    public Deferred sessionSendGroupInvite(String sessionId, int groupId, int monitorMode) {
        return sessionCalls.sessionSendGroupInvite(sessionId, groupId, monitorMode);
    }

    /**
     * Runs the block through the client with the flag set to false.
     */
    public Deferred runBlock(final BasicBlock block) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.runBlock(block), false).call();
    }

    /**
     * Ignored until the disclaimer check has passed. After that it asks clientUserRefresh to
     * refresh the current user and returns true, even if that refresh was postponed to the
     * foreground.
     */
    @Override
    public boolean clientGlobalRefresh() {
        Timber.d("clientGlobalRefresh");

        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        Timber.d("clientGlobalRefresh will call clientUserRefresh");
        clientUserRefresh(mCurrentUser.getId());

        return true;
    }

    /**
     * Non-null while a postponed refresh is waiting for the app to return to the foreground;
     * cleared when the listener fires.
     */
    private Foreground.Listener foregroundRefreshListener = null;

    /**
     * Acts only for the signed-in user's id. In the foreground it refreshes at once and returns
     * true. In the background it registers a one-shot foreground listener unless one is already
     * waiting, and returns false, so repeated background notifications collapse into a single
     * refresh.
     */
    @Override
    public boolean clientUserRefresh(Serializable userId) {
        Timber.d("clientUserRefresh");
        if (mCurrentUser != null && mCurrentUser.getId().equals(userId)) {

            Callback refreshCallback = o -> {
                Timber.d("successfully refreshed everything");
                // Posted sticky so that subscribers registering later still receive the latest
                // refresh notice.
                EventBus.getDefault().postSticky(new RefreshUserInfoEvent());
                return true;
            };
            Errback refreshErrHandler = e -> {
                Timber.e(e,"Error refreshing user");
                return false;
            };

            if (Foreground.get().isForeground()) {
                refreshUser(mCurrentUser)
                        .addBlocks(refreshCallback, refreshErrHandler);
                return true;
            } else if (foregroundRefreshListener == null) {
                // refresh once the app comes back to the foreground
                foregroundRefreshListener = new Foreground.Listener() {
                    public boolean shouldAutoRemove() {
                        return true;
                    }

                    @Override
                    public void onBecameForeground() {
                        // Re-checks the disclaimer at run time, since the user may have been
                        // signed out while the app was in the background.
                        if (authenticationManager.isPassedDisclaimerCheck()) {
                            refreshUser(mCurrentUser)
                                    .addBlocks(refreshCallback, refreshErrHandler);
                        }
                        // Cleared even when no refresh ran, so the next background notification
                        // can register a new listener.
                        foregroundRefreshListener = null;
                    }

                    @Override
                    public void onBecameBackground() {
                    }
                };
                Foreground.get().addListener(foregroundRefreshListener);
            }
        }
        return false;
    }

    /**
     * Applies pushed account data only when its id equals the current user's. The event
     * additionally needs Util.userIdsAreEqual to match. Once the disclaimer check has passed, it
     * returns true whether or not the id matched.
     */
    @Override
    public boolean clientAccountChanged(Account account) {
        Timber.v("clientAccountChanged");
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (mCurrentUser !=null && mCurrentUser.getId().equals(account.getId())) {
            mCurrentUser.setFromAccount(account);
            setUnavailabilityTimer();
            if (Util.userIdsAreEqual(account.getId(), mCurrentUser.getId())) {
                EventBus.getDefault().post(new AccountInfoChangedEvent(account));
            }
        }
        return true;
    }

    /**
     * Posts CallableInfoChangedEvent with the group only for the current user; a
     * NullPointerException from the post is logged.
     */
    @Override
    public boolean clientGroupChanged(Serializable userId, Group group) {
        Timber.v("clientGroupChanged");
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            try {
                EventBus.getDefault().post(new CallableInfoChangedEvent(group));
            } catch (NullPointerException e) {
                Timber.e(e, "user was null");
            }
        }
        return true;
    }

    /**
     * Reloads both request directions, each posting its own ContactRequestsUpdatedEvent.
     */
    @Override
    public boolean clientContactRequestRefresh(Serializable userId) {
        Timber.d("clientContactRequestRefresh");
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            updateIncomingContactRequests();
            updateOutgoingContactRequests();
        }
        return true;
    }

    /**
     * Direction comes from the request's direction string, upper-cased with Locale.ROOT so the
     * mapping does not depend on the device locale; "incoming" becomes INCOMING. A string that
     * names no Direction constant makes valueOf throw IllegalArgumentException.
     */
    @Override
    public boolean clientContactRequestAdded(Serializable userId, ContactRequest contactRequest) {
        Timber.d("clientContactRequestAdded");
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        Direction direction = Direction.valueOf(contactRequest.getDirection().toUpperCase(Locale.ROOT));
        switch (direction) {
            case INCOMING:
                mCurrentUser.getIncomingContactRequests().put(contactRequest.getId(), contactRequest);
                break;

            case OUTGOING:
                mCurrentUser.getOutgoingContactRequests().put(contactRequest.getId(), contactRequest);
                break;
        }

        EventBus.getDefault().post(new ContactRequestAddedEvent(contactRequest, direction));
        return true;
    }

    /**
     * The id alone does not say which direction the request had, so both maps are checked. Each
     * map holding the id loses it and gets its own removal event.
     */
    @Override
    public boolean clientContactRequestRemoved(Serializable userId, Serializable requestId) {
        Timber.d("clientContactRequestRemoved");
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        ContactRequest incomingContactRequest = mCurrentUser.getIncomingContactRequests().get(requestId);
        ContactRequest outgoingContactRequest = mCurrentUser.getOutgoingContactRequests().get(requestId);

        if (outgoingContactRequest != null) {
            mCurrentUser.getOutgoingContactRequests().remove(requestId);
            EventBus.getDefault().post(new ContactRequestRemovedEvent(outgoingContactRequest, Direction.OUTGOING));
        }
        if (incomingContactRequest != null){
            mCurrentUser.getIncomingContactRequests().remove(requestId);
            EventBus.getDefault().post(new ContactRequestRemovedEvent(incomingContactRequest, Direction.INCOMING));
        }

        return true;
    }

    /**
     * Reloads the first page of personal contacts for the current user.
     */
    @Override
    public boolean clientContactRefresh(Serializable userId) {
        Timber.d("clientContactRefresh");

        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            updateUserContacts();
        }
        return true;
    }

    /**
     * Posts CallableInfoChangedEvent with the changed contact only for the current user.
     */
    @Override
    public boolean clientContactChanged(Serializable userId, BriefContact contact){
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        Timber.v("client contact info changed.");

        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            EventBus.getDefault().post(new CallableInfoChangedEvent(contact));
        }
        return true;
    }

    /**
     * Posted sticky, like clientContactRemoved, so a contacts screen opened later still sees the
     * change.
     */
    @Override
    public boolean clientContactAdded(Serializable userId, BriefContact contact){
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }

        return true;
    }

    @Override
    public boolean clientContactRemoved(Serializable userId, Serializable contactId) {
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }
        return true;
    }

    /**
     * RefreshEnterpriseEvent is posted immediately, before updateUserEnterprises finishes;
     * OnEnterpriseUpdatedEvent follows once it succeeds.
     */
    @Override
    public boolean clientEnterpriseRefresh(Serializable userId) {
        Timber.d("clientEnterpriseRefresh");
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            updateUserEnterprises();
            EventBus.getDefault().post(new RefreshEnterpriseEvent());
        }
        return true;
    }

    /**
     * Adds or replaces the enterprise in the user's map by id and posts RefreshEnterpriseEvent
     * sticky.
     */
    @Override
    public boolean clientEnterpriseChanged(Serializable userId, Enterprise enterprise) {
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId)) {
            mCurrentUser.getEnterprises().put(enterprise.getId(), enterprise);
            EventBus.getDefault().postSticky(new RefreshEnterpriseEvent());
        }
        return true;
    }

    /**
     * Posts the event only when the refresh targets the current user's default enterprise by id.
     */
    @Override
    public boolean clientEnterpriseContactRefresh(Serializable userId, Integer enterpriseId) {
        Timber.d("clientEnterpriseContactRefresh");
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(mCurrentUser.getId(), userId) &&
            getDefaultEnterprise() != null &&
            getDefaultEnterprise().getId().equals(enterpriseId)) {
            EventBus.getDefault().post(new EnterpriseContactRefreshEvent());
        }
        return true;
    }

    /**
     * Starts the upload in the background and returns true without waiting for it.
     */
    @Override
    public boolean clientDiagnosticGetLogs(String uploadId) {
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }
        uploadLog(uploadId);
        return true;
    }


    /**
     * Builds the log archive off the main thread in an AsyncTask. A null archive sends nothing,
     * and an archive that is built is queued rather than sent directly. I/O failures are logged.
     */
    private void uploadLog(final String uploadId) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    byte[] file = LogUtil.getLogArchiveData(getContext());
                    if (file != null) {
                        sendDiagnosticUploadLogFile(uploadId, file);
                    }
                } catch (IOException e) {
                    Timber.e(e, "failed to upload file");
                }

                return "done";
            }
        }.execute();
    }

    @Override
    public HashMap<String, Object> clientDiagnosticGetSummary() {
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return null;
        }
        return null;
    }

    @Override
    public byte[] clientDiagnosticScreenshot() {
        // screen capture is not implemented; always returns an empty array
        if (!authenticationManager.isPassedDisclaimerCheck()) {
            return new byte[0];
        }
        return new byte[0];
    }

    /**
     * Session push callbacks are handled by sessionCalls, which receives the same arguments.
     */
    @Override
    public boolean clientSessionCreated(Serializable userId, GaldrSession session) {
        return sessionCalls.clientSessionCreated(userId, session);
    }

    @Override
    public boolean clientSessionRemoved(Serializable userId, String sessionId) {
        return sessionCalls.clientSessionRemoved(userId, sessionId);
    }

    @Override
    public boolean clientSessionUpdated(Serializable userId, GaldrSession session) {
        return sessionCalls.clientSessionUpdated(userId, session);
    }

    /**
     * Not a delegate override. refreshUser uses it to replay a pending call it found as if a video
     * request had just arrived.
     */
    public void forcedClientSessionVideoRequested(Serializable userId,
                                                  String sessionId,
                                                  String requestId,
                                                  String name,
                                                  String email,
                                                  String token,
                                                  String message) {
        sessionCalls.forcedClientSessionVideoRequested(userId, sessionId,requestId, name, email, token, message);
    }

    @Override
    public boolean clientSessionVideoRequested(Serializable userId, String sessionId, String requestId, String message, BriefContact from) {
        return sessionCalls.clientSessionVideoRequested(userId, sessionId, requestId, message, from);
    }

    @Override
    public boolean clientSessionVideoRequestAccepted(Serializable userId, String sessionId, String requestId) {
        return sessionCalls.clientSessionVideoRequestAccepted(userId, sessionId, requestId);
    }

    @Override
    public boolean clientSessionVideoRequestDeclined(Serializable userId, String sessionId, String requestId, String message, int sessionRead, String reason) {
        return sessionCalls.clientSessionVideoRequestDeclined(userId, sessionId, requestId, message, sessionRead, reason);
    }

    @Override
    public boolean clientSessionVideoRequestCanceled(Serializable userId, String sessionId, String requestId, String message) {
        return sessionCalls.clientSessionVideoRequestCanceled(userId, sessionId, requestId, message);
    }

    /**
     * Reports CONNECTING to HLClient first. The local status takes the value only when it was
     * NO_CONNECTION.
     */
    @Override
    public void onGaldrClientConnecting() {
        Timber.d("onGaldrClientConnecting");
        HLClient.getInstance().setHLConnectionStatus(HLConnectionStatus.CONNECTING);
        setConnectionStatus(ConnectionStatus.CONNECTING);
    }

    /**
     * The local status is updated before HLClient is told, so isConnected already returns true by
     * the time HLClient's status changes.
     */
    @Override
    public void onGaldrClientConnected() {
        Timber.d("onGaldrClientConnected");
        setConnectionStatus(ConnectionStatus.CONNECTED);
        HLClient.getInstance().setHLConnectionStatus(HLConnectionStatus.CONNECTED);
        mIsConnectedToGaldr = true;
    }

    /**
     * Reports ERROR to HLClient and then tears everything down through shutdown, so reconnecting
     * needs a new startUp.
     */
    @Override
    public void onGaldrClientProtocolError(String errorMessage) {
        Timber.e("onGaldrClientProtocolError");
        HLClient.getInstance().setHLConnectionStatus(HLConnectionStatus.ERROR);
        shutdown();
    }

    /**
     * Skipped when there is no call id or no client state. Otherwise the log is tagged with the
     * call id and the state's toString.
     */
    public void sendCallLogEvent(LogLevel logLevel, String message) {
        final HLGssVideoManager hlGssVideoManager = HLGssVideoManager.getInstance();

        if (hlGssVideoManager.getCallId() == null || mClientState == null) {
            return;
        }

        HashMap<String, Object> params = createBaseMap("call.log");
        params.put("UserId", mCurrentUser.getId());
        params.put("SessionId", hlGssVideoManager.getCallId());
        params.put("GaldrClientState", mClientState.toString());
        params.put("Log", message);
        params.put("LogLevel", logLevel.toString());

        sendDiagnosticAnalytics(params);
    }

    /**
     * The requestId argument goes into the SessionId field, and device details are added.
     */
    public void sendCallEnteredEvent(String requestId, LogLevel logLevel, String message) {
        Timber.d("ANDR-889 sendCallEnteredEvent");
        HashMap<String, Object> params = createBaseMap("call.entered");
        params.put("UserId", mCurrentUser.getId());
        params.put("SessionId", requestId);
        params.put("Log", message);
        params.put("LogLevel", logLevel.toString());
        addDeviceInfo(params);

        sendDiagnosticAnalytics(params);
    }

    /**
     * Records why the call ended under Reason, along with device details.
     */
    public void sendCallExitedEvent(String requestId, String message) {
        HashMap<String, Object> params = createBaseMap("call.exited");
        params.put("UserId", mCurrentUser.getId());
        params.put("SessionId", requestId);
        params.put("Reason", message);
        addDeviceInfo(params);

        sendDiagnosticAnalytics(params);
    }

    /**
     * The log is tied to the user only, with no session id.
     */
    public void sendUserLogEvent(LogLevel logLevel, String message) {
        HashMap<String, Object> params = createBaseMap("user.log");
        params.put("UserId", mCurrentUser.getId());
        params.put("Log", message);
        params.put("LogLevel", logLevel.toString());
        sendDiagnosticAnalytics(params);
    }

    /**
     * The dropped-frame and bandwidth lists go in as given, under PacketLoss and Bandwidth, with
     * the monitor id as SessionId.
     */
    public void sendNetworkEvent(List droppedFrames, List bandwidth, String videoMonitorId) {
        HashMap<String, Object> params = createBaseMap("call.network");
        params.put("UserId", mCurrentUser.getId());
        params.put("NetworkType", Util.getNetworkType(getContext()));
        params.put("PacketLoss", droppedFrames);
        params.put("Bandwidth", bandwidth);
        params.put("SessionId", videoMonitorId);

        sendDiagnosticAnalytics(params);
    }

    /**
     * DeviceType joins brand, manufacturer and model with spaces, and DeviceVersion is the SDK
     * level as a string, for example "30".
     */
    private void addDeviceInfo(HashMap<String, Object> params) {
        params.put("DeviceType", android.os.Build.BRAND + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        params.put("DeviceVersion", Integer.toString(android.os.Build.VERSION.SDK_INT));
        params.put("AppVersion", "1.4.0");
        params.put("NetworkType", Util.getNetworkType(getContext()));
    }

    /**
     * Timestamp is seconds since the epoch with six decimals, formatted with Locale.ROOT so the
     * separator is always a dot; 1234567 ms becomes "1234.567000". Retry starts at 0.
     */
    private HashMap<String, Object> createBaseMap(String type) {
        HashMap<String, Object> params = new HashMap<>();
        final double time = (double)(System.currentTimeMillis()) / 1000;
        params.put("Timestamp", String.format(Locale.ROOT, "%.6f", time));
        params.put("Type", type);
        params.put("Source", "mobile");
        params.put("Retry", 0);

        return params;
    }

    private Enterprise getDefaultEnterprise() {
        return mCurrentUser.getDefaultEnterprise();
    }

    /**
     * Each pass runs on the pool thread and drains the queue in FIFO order. The pass then
     * schedules another one five seconds later, unless the pool has been shut down or nulled.
     */
    private final class SendDiagnosticsRunnable implements Runnable {
        public void run() {
            try {
                // send queued events until none arrives for a minute; without a signed-in user the
                // event is put back and sending stops until the next run
                DiagnosticEvent lastToSend = null;
                do {
                    lastToSend = diagnosticEvents.poll(1, TimeUnit.MINUTES);
                    if (lastToSend != null) {
                        // The event goes back to the head to keep its place in line; if the deque
                        // filled up meanwhile, it is lost.
                        if (TextUtils.isEmpty(mCurrentUser.getAuthToken()) || mGaldrClient == null) {
                            try {
                                diagnosticEvents.addFirst(lastToSend);
                            } catch (IllegalStateException e) {}
                            break;
                        } else if (Util.userIdsAreEqual(lastToSend.userId, mCurrentUser.getId())) {
                            // Analytics events carry parameters and upload events do not, so the
                            // null check tells the two kinds apart.
                            if (lastToSend.parameters != null) {
                                _sendDiagnosticAnalytics(lastToSend.parameters);
                            } else if (lastToSend.file != null && lastToSend.uploadId != null) {
                                _sendDiagnosticUploadLogFile(lastToSend.uploadId, lastToSend.file);
                            }
                        }
                    }
                } while (lastToSend != null);
            } catch (InterruptedException e) {
            }
            // shutdownNow interrupts the poll, and this check then stops the pass from
            // rescheduling itself.
            if (diagnosticThreadPool != null && !diagnosticThreadPool.isShutdown()) {
                diagnosticThreadPool.schedule(this, 5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Holds either analytics parameters or an uploadId with a file; the two constructors null out
     * the other kind's fields.
     */
    private static final class DiagnosticEvent {
        private final Serializable userId;
        private final String uploadId;
        private final Map<String, Object> parameters;
        private final byte[] file;

        private DiagnosticEvent(Serializable userId, Map<String, Object> parameters) {
            this.userId = userId;
            this.parameters = parameters;
            this.uploadId = null;
            this.file = null;
        }

        private DiagnosticEvent(Serializable userId, String uploadId, byte[] file) {
            this.userId = userId;
            this.parameters = null;
            this.file = file;
            this.uploadId = uploadId;
        }
    }

    /**
     * Starts by refreshing the token. Each later step returns its own Deferred, in this order:
     * info, permissions, enterprises, help space, on-call groups, recent sessions, recent calls,
     * and incoming and outgoing requests. The steps are added with addCallback only, so none of
     * them handles a failure. The final pair posts RefreshUserEvent, sticky on success and
     * carrying the error on failure, and rethrows failures.
     */
    Deferred refreshUser(UserInterface user) {
        Timber.d("refreshUser");
        Deferred deferred = authenticationManager.refreshUserToken(user.getRefreshToken());
        deferred.addCallback(o -> updateUserInfo());
        deferred.addCallback(o -> updateUserPermissions());
        deferred.addCallback(o -> updateUserEnterprises());
        deferred.addCallback(o -> {
            // Relies on the enterprises and permissions loaded earlier in the chain. Without both,
            // the help space is removed from the user.
            if (user.inEnterprise() && HLPermissions.check("has_personal_room")) {
                return getUserHelpSpaceUrl();
            } else {
                user.removeHelpSpace();
                return true;
            }
        });
        deferred.addCallback(o -> {
            if (user.inEnterprise() && HLPermissions.check("call_rollover")) {
                // The first 100 on-call groups are loaded only for enterprise users with the
                // call_rollover permission.
                return updateUserOnCallGroups("", 1, 100);
            } else {
                return true;
            }
        });
        deferred.addCallback(o -> updateRecentSessions());
        deferred.addCallback(o -> updateRecentCalls());
        deferred.addCallback(o -> updateIncomingContactRequests());
        deferred.addCallback(o -> updateOutgoingContactRequests());

        // Checked when the chain is built, not when it runs: the pending-call step is added only
        // if no session is active at this moment.
        if (getClientState() instanceof NoActiveSession) {
            deferred.addCallback(o -> {
                Timber.d("^^^ searching for pending call");
                HLPendingCallFinder pendingCallFinder = new HLPendingCallFinder(HLGaldrClient.this);
                // The first recent session is taken out and passed separately, with the rest as
                // the remaining candidates. With no recent sessions, nothing is searched.
                ArrayList<GaldrSession> recentSessions = new ArrayList<>(getRecentGaldrSessions().values());
                if (recentSessions.size() > 0) {
                    Deferred deferredPending = pendingCallFinder.nextPendingCall(recentSessions.remove(0), recentSessions);
                    deferredPending.addBlocks(pc -> {
                        // A result that is not a GaldrSession means no pending call was found.
                        if (pc instanceof GaldrSession) {
                            Timber.d("andr-828!!!! got a pending call");
                            GaldrSession session = (GaldrSession) pc;
                            User otherUser = session.getNextOtherUser(user.getId());
                            // An empty string is used when the session has no other user.
                            String otherUserId = otherUser != null ? String.valueOf(otherUser.getId()) : "";
                            // Replays the found call with null name and email and an empty
                            // message, using the session's own token.
                            forcedClientSessionVideoRequested(user.getId(), session.getId(), otherUserId, null, null, session.getToken(), "");
                        }
                        return true;
                    }, e -> {
                        Timber.e(e, "error getting pending call");
                        e.printStackTrace();
                        throw (Exception) e;
                    });
                }

                // Returns true at once. deferredPending is not returned into the chain, so the
                // refresh completes without waiting for the lookup.
                return true;
            });
        }

        deferred.addBlocks(o -> {
            Timber.d("successfully refreshed everything");
            EventBus.getDefault().postSticky(new RefreshUserEvent());
            return true;
        }, e -> {
            Timber.e(e, "Error refreshing user");
            EventBus.getDefault().post(new RefreshUserEvent(e));

            throw (Exception) e;
        });
        // Runs as soon as refreshUser is called and uses the enterprise data already held, not the
        // data this refresh will fetch.
        if (getCurrentUser().getDefaultEnterprise() != null) {
            if (getCurrentUser().getDefaultEnterprise().getBranding().isEnabled()) {
                ThemeManager.getInstance().setMainColor(getContext(), getEnterpriseColor(), true);
            }
        }

        return deferred;
    }

    /**
     * shutdownNow interrupts the drain loop. This waits up to two seconds and then drops the
     * reference either way, so startUp will create a new pool. Queued events are kept and only
     * counted in a log, and they can be sent after the next startUp if the user is unchanged.
     */
    private void shutdownDiagnosticPoolThread() {
        if (diagnosticThreadPool != null) {
            diagnosticThreadPool.shutdownNow();
            try {
                if (!diagnosticThreadPool.awaitTermination(2, TimeUnit.SECONDS)) {
                    Timber.w("^^^^ diagnostic thread pool not done shutting down after 2 seconds");
                }
            } catch (InterruptedException e) {
            }
            diagnosticThreadPool = null;
        }
        if (diagnosticEvents != null && !diagnosticEvents.isEmpty()) {
            Timber.d("^^^^ diagnostic event queue contains %s events after thread pool shutdown", diagnosticEvents.size());
        }
    }

    private void setUnavailabilityTimer(){
    }
}
