package com.renvevex.lime.hlsdk.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.model.HLAbstractCall;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.client.model.HLHelpSpaceCall;
import com.renvevex.lime.hlsdk.client.model.HLNotificationCall;
import com.renvevex.lime.hlsdk.client.model.HLRollOverCall;
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.InCallService;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

/**
 * The {@code HLClient} class is a simple entry point to the entire sdk. Once instantiated a client
 * can be used to initiate calls or sessions and answer incoming calls or sessions.
 *
 */
public class HLClient extends HLClientBase {

    /**
     * Created lazily by getInstance and never reset, not even by shutdown(), so one instance lives
     * for the whole process.
     */
    private static HLClient sInstance;

    /**
     * Null until setConfig; start() depends on it.
     */
    private HLSDKConfig hlsdkConfig;

    /**
     * Grab the singleton instance of the client.
     *
     * @return HLClient
     */
    public synchronized static HLClient getInstance() {
        // The method is synchronized on the class, so threads racing on the first call all receive
        // the same instance.
        if(sInstance == null) {
            sInstance = new HLClient();
        }

        return sInstance;
    }

    /**
     *  Client constructor. Initialize GssVideoManager singleton and GaldrClient
     */
    private HLClient() {
        // The video manager is itself a shared singleton. getCallId() reads the same instance
        // through getInstance().
        mVideoManager = HLGssVideoManager.getInstance();
        mGaldrClient = new HLGaldrClient();
        // The delegate receives this client and is created last, so mVideoManager and mGaldrClient
        // are already assigned when it takes the reference.
        hlCallDelegateImpl = new HLCallDelegateImpl(this);
    }

    /**
     * Configure the Antiphony host, port, and  and a TorvaTor API key
     *
     * This must be done before calling start().
     *
     * @param hlsdkConfig The configuration details.
     */
    public void setConfig(HLSDKConfig hlsdkConfig) {
        // The field is assigned before the key is read, so a null config is stored and then throws
        // NullPointerException on the next line.
        this.hlsdkConfig = hlsdkConfig;
        setTorvaTorApiKey(hlsdkConfig.getTorvaTorApiKey());
    }

    /**
     *
     * @return The current configuration settings
     *
     * @see HLSDKConfig getting information about other fields in the class.
     */
    public HLSDKConfig getHlsdkConfig() {
        return hlsdkConfig;
    }

    /**
     * Start the SDK and initiate the connection to the Antiphony server. Connection status can be
     * determined through {@link HLClientDelegate#onHLConnectionStatusChanged(HLConnectionStatus)}.
     * Connection status must be {@link HLConnectionStatus#CONNECTED} to do much of anything.
     *
     * @param context An Android context.
     *
     * @throws java.lang.IllegalArgumentException If configuration fields are missing.
     */
    public void start(Context context) {
        // setConfig must have been called first, otherwise hlsdkConfig is null and this throws
        // NullPointerException rather than IllegalArgumentException. A null or empty host or a
        // port of 0 is rejected. The API key is not checked here.
        if(TextUtils.isEmpty(hlsdkConfig.getAntiphonyHost()) || (hlsdkConfig.getAntiphonyPort() == 0)) {
            throw new IllegalArgumentException();
        }
        mGaldrClient.startUp(context, hlsdkConfig.getAntiphonyHost(), hlsdkConfig.getAntiphonyPort(),
                hlsdkConfig.getTorvaTorApiKey());
    }

    @Override
    public void setHLConnectionStatus(HLConnectionStatus status) {
        // The base class records the status first, so getStatus() already reports CONNECTED by the
        // time registration starts.
        super.setHLConnectionStatus(status);

        switch(status) {
            case CONNECTED:
                // As soon as we're connected register the client
                registerConnection();
                break;
        }
    }

    /**
     * Start a call without explicitly setting an {@link InCallService} subclass.
     *
     * @param hlCall The call info we want to start
     * @param context An Android context.
     * @return A promise for the call, or a failed promise if a call is already in progress.
     */
    @Override
    public Promise startCall(HLCall hlCall, Context context) {
        // Passing null leaves the current InCallService in place rather than clearing it.
        return startCall(hlCall, context, null);
    }

    /**
     * Explicitly set your {@link InCallService} subclass before starting a call
     *
     * @param hlCall HLSimpleCall, the call info we want to start
     * @param context An Android context.
     * @param inCallServiceClazz The InCallService subclass implemented app side.
     * @return A promise for the call, or a failed promise if a call is already in progress.
     */
    @Override
    public Promise startCall(HLCall hlCall, Context context, Class<? extends InCallService> inCallServiceClazz) {

        // Null keeps whichever InCallService was set earlier. The two-argument overload relies on
        // this by passing null.
        if(inCallServiceClazz != null) {
            setInCallService(inCallServiceClazz);
        }

        // if we currently don't have an active call
        if(mDeferredObject == null && !mVideoManager.isActive()) {
            // A call slot is free only when no promise is outstanding and the shared video manager
            // is idle. mDeferredObject doubles as the "in a call" marker and is cleared only by
            // stopCurrentCall, so a second startCall before that gets a failed promise even if the
            // first call has ended on its own.
            mContext = new WeakReference<>(context);

            this.mHLCall = hlCall;
            // The promise handed back is not settled here. If it is still pending when
            // stopCurrentCall runs, it is rejected with the LOCAL_HUNGUP reason.
            mDeferredObject = new DeferredObject();
            mVideoManager.setContext(mContext.get());
            mVideoManager.setSessionData(mHLCall, hlCallDelegateImpl);

            // clear the extra obj
            mCallInfo.clear();
            return mDeferredObject.promise();
        } else {
            return failPromise("Call in progress.");
        }
    }

    /**
     * Stop the current call in progress
     *
     * @return  A promise that will resolve once the current call is stopped.
     */
    public Promise stopCurrentCall() {

        // Without a started call there is nothing to reject or leave, so this fails at once and
        // leaves the video manager untouched.
        if(mDeferredObject == null) {
            return failPromise("Start a call first!");
        }

        // A jdeferred DeferredObject that is already resolved or rejected throws
        // IllegalStateException when settled again, so rejection is attempted only while it is
        // pending.
        if(mDeferredObject.isPending()) {
            // The rejection carries the end reason's string as its message, so listeners can tell
            // a local hang-up apart from other failures.
            mDeferredObject.reject(new Exception(CallEndReason.LOCAL_HUNGUP.toString()));
        }

        // If leaving the session throws, the method returns before mDeferredObject is cleared.
        // startCall keeps refusing until a later stopCurrentCall gets through, and that retry
        // skips the reject because the promise is no longer pending.
        try {
            if(mVideoManager.isActive()) {
                mVideoManager.leaveVideoSessionFromApp(CallEndReason.LOCAL_HUNGUP);
            }

            // signal that we're no longer in a call
            mDeferredObject = null;
            // This resolves as soon as leaving is requested, not when the video session has
            // actually torn down.
            return donePromise();

        } catch (Exception e) {
            return failPromise(e.getMessage());
        }
    }

    /**
     * Shutdown the SDK. Make sure this is the very last thing you do.
     */
    public void shutdown() {
        // Only the galdr client is shut down. The singleton, its call marker and its delegate stay
        // as they are, and getInstance() keeps returning this object.
        mGaldrClient.shutdown();
    }

    /**
     * Register our client delegate to receive alerts and connection status changes
     *
     * @param hlClientDelegate The client delegate.
     */
    public void setHLClientDelegate(HLClientDelegate hlClientDelegate) {
        hlCallDelegateImpl.setHLClientDelegate(hlClientDelegate);
    }

    /**
     * Check to see if client is connected
     * @return True if connected to the Antiphony server and false otherwise
     */
    public boolean connected() {
        return mGaldrClient.isConnected();
    }

    /**
     * Grab the {@link HLConnectionStatus}
     *
     * @return {@link HLConnectionStatus}
     */
    public HLConnectionStatus getStatus() {
        // This is the last status passed to setHLConnectionStatus, whereas connected() asks the
        // galdr client directly, so the two can briefly disagree.
        return mStatus;
    }

    /**
     * Check to see if client is authenticated
     *
     * @return True if authenticated and false otherwise
     */
    public boolean authenticated() {
        return mGaldrClient.getAuthenticationManager().isAuthenticated();
    }

    /**
     *
     * @param email The user's email.
     * @param password The user's password.
     * @return A promise that resolves with HLAuthenticatedUser or throws error if authorization failed.
     */
    public Promise<HLAuthenticatedUser, Throwable, Void> authenticate(String email, String password) {
        DeferredObject deferredObject = new DeferredObject();

        // The user fields are read from the galdr client's current user when the promise settles,
        // so this depends on authentication having populated that user. Returning the input passes
        // the value on unchanged to any later block in the chain.
        mGaldrClient.getAuthenticationManager().authenticate(email, password).addBlocks(ignored -> {
                    deferredObject.resolve(new HLAuthenticatedUser(
                            mGaldrClient.getCurrentUser().getId().toString(),
                            mGaldrClient.getCurrentUser().getRefreshToken(),
                            mGaldrClient.getCurrentUser().inEnterprise()));
                    return ignored;
                },
                new AuthenticateFailureErrback(deferredObject));
        return deferredObject.promise();
    }

    /**
     *
     * @param refreshToken The refresh_token received from previous login.
     * @return A promise that resolves with HLAuthenticatedUser or throws error if authorization failed.
     */
    public Promise<HLAuthenticatedUser, Throwable, Void> authenticateWithRefreshToken(String refreshToken) {
        DeferredObject deferredObject = new DeferredObject();

        // Same shape as authenticate: the current user is read only after the token exchange
        // succeeds.
        mGaldrClient.getAuthenticationManager().authenticateWithRefreshToken(refreshToken).addBlocks(ignored -> {
                    deferredObject.resolve(new HLAuthenticatedUser(
                            mGaldrClient.getCurrentUser().getId().toString(),
                            mGaldrClient.getCurrentUser().getRefreshToken(),
                            mGaldrClient.getCurrentUser().inEnterprise()));
                    return ignored;
                },
                new AuthenticateWithRefreshTokenErrback(deferredObject));
        return deferredObject.promise();
    }

    /**
     *
     * @return A promise that resolves with HLAuthenticatedUser or throws error if authorization failed.
     */
    public Promise<HLAuthenticatedUser, Throwable, Void> authenticateAnonymous() {
        DeferredObject deferredObject = new DeferredObject();
        mGaldrClient.getAuthenticationManager().anonymousAuthenticate().addBlocks(ignored -> {
                    // Anonymous sign-in resolves with an HLAuthenticatedUser built without an id,
                    // refresh token or enterprise flag.
                    deferredObject.resolve(new HLAuthenticatedUser());
                    return ignored;
                },
                new AuthenticateAnonymousErrback(deferredObject));

        return deferredObject.promise();
    }

    /**
     * Performs third party oauth, using the provided token, with the provided network.
     * On success, returns authenticated user info.
     *
     * @param network The oauth network
     * @param token The oauth token
     * @return A promise that resolves with HLAuthenticatedUser or throws error if authorization failed.
     */
    public Promise<HLAuthenticatedUser, Throwable, Void> authenticateOauthToken(String network, String token) {
        DeferredObject deferredObject = new DeferredObject();
        // The token is handed over as an already completed OAuth result for the named network. The
        // user is read afterwards, as in authenticate.
        mGaldrClient.getAuthenticationManager().onSuccessfulOauthAuthentication(network, token).addBlocks(ignored -> {
            deferredObject.resolve(new HLAuthenticatedUser(
                    mGaldrClient.getCurrentUser().getId().toString(),
                    mGaldrClient.getCurrentUser().getRefreshToken(),
                    mGaldrClient.getCurrentUser().inEnterprise()));
            return ignored;
        }, new AuthenticateOauthTokenErrback(deferredObject));
        return deferredObject.promise();
    }

    /**
     * @return A promise that resolves with {@link PasswordPolicy} that defines password restrictions
     */
    public Promise<PasswordPolicy, Throwable, Void> getPasswordPolicy() {
        DeferredObject deferredObject = new DeferredObject();
        mGaldrClient.getPasswordPolicy().addBlocks(
                result -> {
                    deferredObject.resolve(result);
                    return result;
                },
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Logout a currently authenticated user.
     */
    public void logout() {
        mGaldrClient.logout();
    }

    /**
     *
     * @return Returns true if we've retrieved user info and it contains a disclaimer.
     */
    public boolean needsToAcceptDisclaimer() {
        return mGaldrClient.getCurrentUser().needsToAcceptDisclaimer();
    }

    /**
     *
     * @return Returns true if the user has already accepted a disclaimer during their current session
     */
    public boolean isDisclaimerAccepted() {
        return mGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck();
    }

    /**
     * Use this to clear stale disclaimer accept state during DRS sessions, if
     * the caller has already received an accepted disclaimer response, but the call was
     * moved to enqueue state after pairing due to no available endpoint.
     */
    public void resetDisclaimerAcceptedForSpecialInCallCase() {
        // The status is lowered only when the disclaimer check had passed, so a client in any
        // other state is never promoted to AUTHENTICATED here.
        if(mGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) {
            mGaldrClient.getAuthenticationManager().setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED);
        }
    }

    /**
     * Disclaimers must be accepted to access many features like making calls and such. Get the disclaimer for the current user.
     * Is it wise to check that there is one + see if accepted already + if not, retrieve it here.
     *
     * This will not fail if a user does not have an associated disclaimer. Check the resulting {@link Disclaimer}'s
     * {@link Disclaimer#isEmpty()} to see if there is actually a disclaimer present for the user or not.
     *
     * @Throws IllegalStateException if called without the client being authenticated.
     * @return A promise that resolves with Disclaimer if present, otherwise an empty object.
     */
    public Promise<Disclaimer, Throwable, Void> disclaimerGet() {

        DeferredObject deferredObject = new DeferredObject();
        // The success lambda returns the DeferredObject from resolve as its block result, so later
        // blocks on the source chain see that object rather than the disclaimer.
        mGaldrClient.disclaimerGet().addBlocks(
                result -> deferredObject.resolve(result),
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Disclaimers must be accepted to access many features like making calls and such.
     * Get the disclaimer for a meeting room associated with current user.
     * We can't guarantee disclaimer ahead of time here, so it needs to be checked with this method instead.
     *
     * @Throws IllegalStateException if called without the client being authenticated.
     * @return A promise that resolves with Disclaimer if present, otherwise an empty object.
     */
    public Promise<Disclaimer, Throwable, Void> meetingRoomDisclaimerGet(String resourceId) {

        DeferredObject deferredObject = new DeferredObject();
        mGaldrClient.disclaimerGetForMeetingRoom(resourceId).addBlocks(
                result -> deferredObject.resolve(result),
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Disclaimers must be accepted to access many features like making calls and such.
     * Accept / reject disclaimer with this call.
     *
     * @param isAccept True means accept, false means reject.
     * @Throws IllegalStateException if called without the client being authenticated.
     * @return A promise that resolves with whether the disclaimer was accepted, or rejected by this call (isAccept),
     * rejects if the call to the server fails.
     */
    public Promise<Boolean, Throwable, Void> acceptDisclaimer(boolean isAccept) {

        DeferredObject deferredObject = new DeferredObject();
        mGaldrClient.disclaimerAccept(isAccept).addBlocks(
                result -> deferredObject.resolve(result),
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Disclaimers must be accepted to access many features like making calls and such.
     * Accept / reject disclaimer for a meeting room associated with current user.
     * We can't guarantee disclaimer ahead of time here, so it needs to be checked with this method instead.
     *
     * @Throws IllegalStateException if called without the client being authenticated.
     * @return A promise that resolves with whether the disclaimer was accepted, or rejected by this call (isAccept),
     * rejects if the call to the server fails.
     */
    public Promise<Boolean, Throwable, Void> acceptMeetingRoomDisclaimer(String resourceId, boolean isAccept) {

        DeferredObject deferredObject = new DeferredObject();
        mGaldrClient.disclaimerAcceptForMeetingRoom(resourceId, isAccept)
                .addBlocks(
                    result -> deferredObject.resolve(result),
                    failReason -> {
                        deferredObject.reject(failReason);
                        return failReason;
                    })
        ;

        return deferredObject.promise();
    }

    /**
     * Start a call of the given type
     *
     * @param callInfo The call to start
     * @param inCallServiceClazz The InCallService subclass implemented app side.
     * @throws IllegalArgumentException If the call type is not supported
     */
    public void startCall(HLAbstractCall callInfo, Class<? extends InCallService> inCallServiceClazz) {

        // Unlike the HLCall overload, this sets the InCallService unconditionally, even when the
        // argument is null.
        setInCallService(inCallServiceClazz);

        // The call type picks the cast, so an object whose getCallType() does not match its class
        // fails with ClassCastException. A null callInfo throws NullPointerException, and a type
        // with no branch throws IllegalArgumentException.
        switch (callInfo.getCallType()) {
            case SIMPLE: {
                HLSimpleCall simpleCall = (HLSimpleCall)callInfo;
                mGaldrClient.getClientState().startVideoSession(
                        new StartVideoSessionEvent(simpleCall.getContact(),
                                simpleCall.getContactToken()));
                break;
            }
            case HELP_SPACE: {
                HLHelpSpaceCall helpSpaceCall = (HLHelpSpaceCall)callInfo;
                String url = helpSpaceCall.getUrl();
                mGaldrClient.getClientState().connectToHelpSpace(new ConnectToHelpSpaceEvent(url));
                break;
            }
            case ROLLOVER: {
                HLRollOverCall rolloverCallInfo = (HLRollOverCall)callInfo;
                mGaldrClient.getClientState().connectToCallRollover(
                        rolloverCallInfo.getEnterpriseId(),
                        rolloverCallInfo.getGroupId());
                break;
            }
            case NOTIFICATION: {
                HLNotificationCall notificationCall = (HLNotificationCall)callInfo;
                // Notification calls carry every field from the push payload and go straight to
                // the galdr client rather than through the client state.
                mGaldrClient.forcedClientSessionVideoRequested(
                        notificationCall.getUserId(),
                        notificationCall.getSessionId(),
                        notificationCall.getRequesterId(),
                        notificationCall.getRequesterDisplayName(),
                        notificationCall.getRequesterAvatarUrl(),
                        notificationCall.getSessionToken(),
                        notificationCall.getRequestId()
                );
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /** Invite a contact to an active call
     *
     * @param contactToken
     * @param requestId
     * @param contactId
     * @param displayName
     * @return a promise which will resolve on success, or fail with a relevant cause
     */
    public Promise<Boolean, Throwable, Void> sessionVideoInviteWitchContact(String contactToken, String requestId, int contactId, String displayName) {
        return toPromise(mGaldrClient.sessionVideoInviteWitchContact(contactToken, requestId, contactId, displayName));
    }

    /**
     * Invite a group to an active call
     *
     * @param sessionToken
     * @param sessionId
     * @param groupId
     * @return A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> sessionSendGroupInvite(String sessionToken, int sessionId, int groupId) {
        return toPromise(mGaldrClient.sessionSendGroupInvite(sessionToken, sessionId, groupId));
    }

    /**
     * Accept the current call request
     */
    public void acceptCall() {
        // Uses whatever InCallService was set before; see the overload to set one explicitly.
        mGaldrClient.getClientState().acceptVideoRequest(
                new AcceptVideoRequestEvent(mGaldrClient.getActiveGaldrCallEntryInfo()));
    }

    /**
     * Accept the current call request, explicitly set the InCallService
     *
     * @param inCallServiceClazz The InCallService subclass implemented app side.
     */
    public void acceptCall(Class<? extends InCallService> inCallServiceClazz) {

        setInCallService(inCallServiceClazz);

        mGaldrClient.getClientState().acceptVideoRequest(
                new AcceptVideoRequestEvent(mGaldrClient.getActiveGaldrCallEntryInfo()));
    }

    /**
     * Decline the current call request.
     *
     * @param reason {@link NoAnswerReason}
     */
    public void declineCall(NoAnswerReason reason) {
        // The decline event is built from the active entry info first, and only then is local
        // state torn down. The promise from stopCurrentCall is dropped, so with no started call
        // the decline is still sent and the failure goes unseen.
        mGaldrClient.getClientState().declineVideoRequest(
                new DeclineVideoRequestEvent(mGaldrClient.getActiveGaldrCallEntryInfo(), reason));
        stopCurrentCall();
    }

    /**
     * Cancel an outbound call request.
     */
    public void cancelCall() {
        // Same order as declineCall: signal the server with the active entry info, then release
        // the local call slot.
        mGaldrClient.getClientState().cancelVideoRequest(
                new CancelVideoRequestEvent(mGaldrClient.getActiveGaldrCallEntryInfo()));
        stopCurrentCall();
    }

    /**
     * Get the active hl video request info.
     *
     * @return {@link HLVideoEntryInfo}
     */
    public HLVideoEntryInfo getActiveHLVideoEntryInfo() {
        return mGaldrClient.getActiveGaldrCallEntryInfo();
    }

    /**
     *
     * @return A promise that resolves with an ArrayList containing recent calls
     */
    public Promise<ArrayList<RecentCall>, Throwable, Void> getRecentCalls() {
        DeferredObject deferredObject = new DeferredObject();
        // This refreshes first and then resolves with the galdr client's cached list, not with the
        // refresh result itself.
        mGaldrClient.updateRecentCalls().addBlocks(
                result -> {
                    deferredObject.resolve(mGaldrClient.getRecentCalls());
                    return result;
                },
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Check to see if end user is in a call.
     *
     * @return True if end user is in a call.
     */
    public boolean isInCall() {
        return mGaldrClient.isInCall();
    }

    /**
     * Return the current call id.
     *
     * @return The current call id.
     */
    public String getCallId() {
        // This reads the same video manager singleton as mVideoManager.
        return HLGssVideoManager.getInstance().getCallId();
    }

    public boolean isActiveSessionMyHelpSpace() {
        return mGaldrClient.isActiveSessionMyHelpSpace();
    }

    /**
     * Create a user account. Once successful, the promise resolves with the authenticated user.
     *
     * @param firstName First name of new user
     * @param lastName Last name of new user
     * @param email New user's email, also used to log in
     * @param password New user's password
     * @return A promise that resolves with authenticated HLUser upon account creation or fails with server failure
     */
    public Promise<HLAuthenticatedUser, Throwable, Void> createUser(String firstName, String lastName, String email, byte[] password) {

        DeferredObject deferredObject = new DeferredObject();

        mGaldrClient.createUser(firstName, email, lastName, password).addBlocks(
                result -> {
                    deferredObject.resolve(new HLAuthenticatedUser(
                            mGaldrClient.getCurrentUser().getId().toString(),
                            mGaldrClient.getCurrentUser().getRefreshToken(),
                            mGaldrClient.getCurrentUser().inEnterprise()));
                    return result;
                },
                new CreateUserErrback(deferredObject)
        );

        return deferredObject.promise();
    }

    /**
     *
     * @return The current user
     */
    public UserInterface getCurrentUser() {
        return mGaldrClient.getCurrentUser();
    }

    /**
     * Update the current user info
     *
     * @return A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> updateUserInfo() {
        return toPromise(mGaldrClient.updateUserInfo());
    }

    /**
     * Update the current user avatar
     *
     * @return A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> setUserAvatar(byte[] avatarData) {
        return toPromise(mGaldrClient.setUserAvatar(avatarData));
    }

    /**
     * Update the phone number.
     *
     * @param phoneNumber New phone number
     * @return A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> setUserPhone (String phoneNumber) {
        return toPromise(mGaldrClient.setUserPhone(phoneNumber));
    }

    /**
     * Update the title.
     *
     * @param newTitle New title
     * @return A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> setUserTitle (String newTitle) {
        return toPromise(mGaldrClient.setUserTitle(newTitle));
    }

    /**
     * Update the display name.
     *
     * @param newName New display name
     * @return A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> setUserName (String newName) {
        return toPromise(mGaldrClient.setUserName(newName));
    }

    /**
     * Set user password.
     *
     * @param oldPassword old password to confirm changing password
     * @param newPassword new password. Should conform to requirements in {@link #getPasswordPolicy()}
     * @return A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> setUserPassword (String oldPassword, String newPassword) {
        return toPromise(mGaldrClient.setUserPassword(oldPassword, newPassword));
    }

    /**
     * Set user update location.
     * @param location user's new location.
     */
    public Promise<Boolean, Throwable, Void> setUserLocation (String location) {
        return toPromise(mGaldrClient.setUserLocation(location));
    }

    /**
     * Set user availability.
     *
     * @param isOnCall If true, user is on a call. You should ordinarily not need this.
     */
    public Promise<Boolean, Throwable, Void> setUserOnCall (boolean isOnCall){
        return toPromise(mGaldrClient.setUserOnCall(isOnCall));
    }

    /**
     * Get contact details by contact id.
     *
     * @param contactId id of contact to retrieve
     * @return A promise that resolves with BriefContact or fails with server fail
     */
    public Promise<BriefContact, Throwable, Void> getContact(int contactId) {
        return toPromise(mGaldrClient.getContact(contactId));
    }

    /**
     * Remove the association between logged in end user and end user's contact.
     *
     * @return A promise that resolves with the id of the deleted contact. Or rejects with failure.
     */
    public Promise<Integer, Throwable, Void> deleteContact(Integer id) {
        return toPromise(mGaldrClient.deleteContact(id));
    }

    /**
     * Search logged in user's contact list by the given query.
     *
     * @param query Text to query on.
     * @param page Pagination page
     * @param pageSize Pagination page size
     * @return A promise that resolves with a {@link PaginatedResult} or fails with server fail
     */
    public Promise<PaginatedResult, Throwable, Void> searchUserContacts(String query, int page, int pageSize) {

        return toPromise(mGaldrClient.updateUserContacts(query, page, pageSize));
    }

    /**
     * Search all contacts.
     *
     * @param query Text to query on.
     * @param page Pagination page
     * @param pageSize Pagination page size
     * @return A promise that resolves with a {@link PaginatedResult} or fails with server fail
     */
    public Promise<PaginatedResult, Throwable, Void> searchAllContacts(String query, int page, int pageSize) {

        return toPromise(mGaldrClient.searchAllContacts(query, page, pageSize));
    }

    /**
     * Search enterprise group contacts.
     *
     * @param query Text to query on.
     * @param page Pagination page
     * @param pageSize Pagination page size
     * @return A promise that resolves with a {@link PaginatedResult} or fails with server fail
     */
    public Promise<PaginatedResult, Throwable, Void> searchEnterpriseContacts(String query, int page, int pageSize) {

        return toPromise(mGaldrClient.updateEnterpriseContacts(query, page, pageSize));
    }

    /**
     * Search enterprise users.
     *
     * @param query Text to query on.
     * @param page Pagination page
     * @param pageSize Pagination page size
     * @return A promise that resolves with a {@link PaginatedResult} or fails with server fail
     */
    public Promise<PaginatedResult, Throwable, Void> searchEnterpriseUsers(String query, int page, int pageSize) {

        return toPromise(mGaldrClient.searchEnterpriseUsers(query, page, pageSize));
    }


    /**
     * Creates a contact request.
     *
     * @param message extra information sent along with the request.
     * @param contactInfo unique information about the contact requested. This could be an email or ID.
     * @return A promise that fails or succeeds.
     */
    public Promise<Boolean, Throwable, Void> createContactRequest(String message, String contactInfo) {
        return toPromise(mGaldrClient.createContactRequest(message, contactInfo));
    }

    /**
     * Update the list of incoming requests and return it.
     *
     * @return A promise that resolves with the incoming requests, or fails.
     */
    public Promise<Map<Serializable, ContactRequest>, Throwable, Void> getIncomingContactRequests() {
        DeferredObject deferredObject = new DeferredObject();

        mGaldrClient.updateIncomingContactRequests().addBlocks(
                result -> {
                    // This resolves with the cached map after the refresh. The block returns true
                    // instead of the refresh result, so later blocks see true.
                    deferredObject.resolve(mGaldrClient.getIncomingContactRequests());
                    return true;
                },
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Update the list of outgoing requests and return it.
     *
     * @return A promise that resolves with the outgoing requests, or fails.
     */
    public Promise<Map<Serializable, ContactRequest>, Throwable, Void> getOutgoingContactRequests() {
        DeferredObject deferredObject = new DeferredObject();

        mGaldrClient.updateOutgoingContactRequests().addBlocks(
                result -> {
                    // Outgoing requests are read from the current user, while incoming ones come
                    // from the galdr client.
                    deferredObject.resolve(mGaldrClient.getCurrentUser().getOutgoingContactRequests());
                    return true;
                },
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Allow logged in user's contact request to be approved or denied.
     *
     * @param requestId Unique ID of request to update
     * @param action Approve / deny
     * @return A promise that resolves when the contact request is successfully updated, or that fails upon error.
     */
    public Promise<Boolean, Throwable, Void> updateContactRequest(Serializable requestId, ContactRequestAction action) {
        return toPromise(mGaldrClient.updateContactRequest(requestId, action));
    }

    /**
     * Send a contact invitation to another user
     *
     * @param userId id of user to invite to be a contact
     * @return A promise that resolves on success or failure.
     */
    public Promise<Boolean, Throwable, Void> sendContactInvite(int userId) {
        return toPromise(mGaldrClient.sendContactInvite(userId));
    }

    /**
     * Send an invitation to a third party
     *
     * @param email email of invitation recipient
     * @param phone phone number of invitation recipient
     * @param message message sent in the invite
     * @return A promise that resolves on success or failure.
     */
    public Promise<OneTimeUseLinkInviteResult, Throwable, Void> sendThirdPartyInvite(String firstName, String lastName, String email, String phone, String message) {
        return toPromise(mGaldrClient.sendThirdPartyInvite(firstName, lastName, email, phone, message));
    }

    /**
     * Retrieve the enterprise info for the end user
     *
     * @return A promise that resolves with the enterprises, may be empty, or fail
     */
    public Promise<SparseArray<Enterprise>, Throwable, Void> getEnterprises() {
        DeferredObject deferredObject = new DeferredObject();
        mGaldrClient.updateUserEnterprises().addBlocks(
                result -> {
                    // The enterprises are read from the current user after the refresh, keyed by
                    // int in a SparseArray. The result may be empty.
                    deferredObject.resolve(mGaldrClient.getCurrentUser().getEnterprises());
                    return true;
                },
                failReason -> {
                    deferredObject.reject(failReason);
                    return failReason;
                }
        );

        return deferredObject.promise();
    }

    /**
     * Get the enterprise name
     *
     * @return The enterprise name
     */
    public String getEnterpriseName() {
        return mGaldrClient.getEnterpriseName();
    }

    /**
     * Get the enterprise color
     *
     * @return The enterprise color
     */
    public Integer getEnterpriseColor() {
        return mGaldrClient.getEnterpriseColor();
    }

    /**
     * Get the product name
     *
     * @return The product name
     */
    public String getProductName() {
        return mGaldrClient.getProductName();
    }

    /**
     * Get the url for the default user avatar
     *
     * @return The default avatar url
     */
    public String getEnterpriseDefaultAvatarUrl() {
        return mGaldrClient.getEnterpriseDefaultAvatarUrl();
    }

    /**
     * Create a link object of the given type.
     * @param linkType type of link
     * @param linkName name to give new link
     * @return A promise that resolves with a {@link HLLink} on success or fails.
     */
    public Promise<HLLink, Throwable, Void> createLink(LinkType linkType, String linkName) {
        return toPromise(mGaldrClient.createLink(linkType, linkName));
    }

    public Promise<OneTimeUseLinkInviteResult, Throwable, Void> sendLink(String firstName, String lastName, String email, String phone, String message, String url) {
        return toPromise(mGaldrClient.sendLink(firstName, lastName, email, phone, message, url));
    }

    /**
     * Send log information back up to Antiphony server.
     * @param level LogLevel, determines level of message (DEBUG, ERROR, etc)
     * @param message Usually the activity name and message
     */
    public void sendUserLogEvent(LogLevel level, String message) {
        mGaldrClient.sendUserLogEvent(level, message);
    }

    /**
     * Mark or unmark the contact with the given id as a favorite.
     * @param contactId ID of contact
     * @param isFavorite Whether the contact should be a favorite
     * @return  A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> favoriteContact(Serializable contactId, boolean isFavorite) {
        return toPromise(mGaldrClient.favoriteContact(contactId, isFavorite));
    }

    /**
     * Mark or unmark the group with the given id as a favorite.
     * @param groupId ID of group
     * @param isFavorite Whether the group should be a favorite
     * @return  A promise that either resolves on success or fails.
     */
    public Promise<Boolean, Throwable, Void> favoriteGroup(Serializable groupId, boolean isFavorite) {
        return toPromise(mGaldrClient.favoriteGroup(groupId, isFavorite));
    }

    /**
     * Search the user's favorite contacts
     * @param query What to search on
     * @param page What page to start on
     * @param pageSize How many per page
     * @return  A promise that either resolves with results on success or fails.
     */
    public Promise<PaginatedResult, Throwable, Void> searchFavoriteContacts(String query, int page, int pageSize) {
        return toPromise(mGaldrClient.updateFavoriteContacts(query, page, pageSize));
    }

    /**
     * Search the user's favorite on call groups
     * @param query What to search on
     * @param page What page to start on
     * @param pageSize How many per page
     * @return  A promise that either resolves with results on success or fails.
     */
    public Promise<PaginatedResult, Throwable, Void> searchCallGroupFavorites(String query, int page, int pageSize) {
        return toPromise(mGaldrClient.updateFavoriteOnCallGroups(query, page, pageSize));
    }

    /**
     * Set this user unavailable for a given reason, and optional message.
     * @param reason Reason for unavailability
     * @param message Optional message for why you can't be reached
     * @return  A promise that either resolves with results on success or fails.
     */
    public Promise<Boolean, Throwable, Void> setUserUnavailable(int reason, String message) {
        return toPromise(mGaldrClient.setUserUnavailable(reason, message));
    }

    /**
     * Set this user available if they were unavailable.
     * @return  A promise that either resolves with results on success or fails.
     */
    public Promise<Boolean, Throwable, Void> cancelUserUnavailable() {
        return toPromise(mGaldrClient.cancelUserUnavailable());
    }

    /**
     * Get the enterprise call tag set.
     * @return  A promise that either resolves with a string array of results on success or fails.
     */
    public Promise<String[], Throwable, Void> getEnterpriseCallTags() {
        return toPromise(mGaldrClient.getEnterpriseCallTags());
    }

    /**
     * Get call tags for call from the enterprise tag set. See getEnterpriseCallTags to see tag set.
     * @param sessionGuid GUID of call
     * @return  A promise that either resolves with a string array of results on success or fails.
     */
    public Promise<String[], Throwable, Void> getCallTags(String sessionGuid) {
        return toPromise(mGaldrClient.getCallTags(sessionGuid));
    }

    /**
     * Set call tags for call from the enterprise tag set. See getEnterpriseCallTags to see tag set.
     * @param tags New tags to set
     * @param sessionGuid GUID of call to tag
     */
    public Promise<Boolean, Throwable, Void> setCallTags(String sessionGuid, String[] tags) {
        return toPromise(mGaldrClient.setCallTags(sessionGuid, tags));
    }

    /**
     * Add call tags for call from the enterprise tag set. See getEnterpriseCallTags to see tag set.
     * @param tags Array of tags to set
     * @param sessionGuid GUID of call to tag
     */
    public Promise<Boolean, Throwable, Void> addCallTags(String sessionGuid, String[] tags) {
        return toPromise(mGaldrClient.addCallTags(sessionGuid, tags));
    }

    /**
     * Add comment for logged in user on given call
     * @param comment Comment to add
     * @param sessionGuid GUID of call to comment about
     */
    public Promise<Boolean, Throwable, Void> addCallComment(String sessionGuid, String comment) {
        return toPromise(mGaldrClient.addCallComment(sessionGuid, comment));
    }

    /**
     * Get list of call comments for a given call
     * @param sessionGuid GUID of call
     * @return Array of comments
     */
    public Promise<CallComment[], Throwable, Void> getCallComments(String sessionGuid) {
        return toPromise(mGaldrClient.getCallComments(sessionGuid));
    }

    /**
     * Get the call survey for a given call
     * @param sessionGuid GUID of call
     * @return The call survey
     */
    public Promise<String, Throwable, Void> getCallSurvey(String sessionGuid) {
        return toPromise(mGaldrClient.getCallSurvey(sessionGuid));
    }

    /**
     * Add an attachment to a call
     * @param filename name of the attached file
     */
    public Promise<Boolean, Throwable, Void> addCallAttachment(String sessionGuid, String caption, String filename, String contentType, int contentLength, byte[] data) {
        return toPromise(mGaldrClient.addCallAttachment(sessionGuid, caption, filename, contentType, contentLength, data));
    }

    /**
     * Set the rating for a given call id
     * @param callRating The rating to set
     * @param callId Which call this call applies to
     */
    public Promise<Boolean, Throwable, Void> setCallRating(String callId, int callRating) {
        return toPromise(mGaldrClient.setCallRating(callId, callRating));
    }

    /**
     * Search for users
     * @param query What to search by
     * @param searchFlags Search flags
     */
    public Promise<ArrayList<User>, Throwable, Void> searchUsers(String query, int searchFlags) {
        return toPromise(mGaldrClient.searchUsers(query, searchFlags));
    }

    /**
     * Search users in on call groups.
     * @param query What to search on
     * @param page What page to start on
     * @param pageSize How many per page
     * @return  A promise that either resolves with results on success or fails.
     */
    public Promise<PaginatedResult, Throwable, Void> searchOnCallGroupUsers(String query, int page, int pageSize) {
        return toPromise(mGaldrClient.updateUserOnCallGroups(query, page, pageSize));
    }

    /**
     * Set this device's push id.
     * @param pushId Push notification id
     */
    public Promise<Boolean, Throwable, Void> setDevicePushId(String pushId) {
        return toPromise(mGaldrClient.setDevicePushId(pushId));
    }

    /**
     * Unset this device's push id.
     * @param pushId Push notification id
     */
    public Promise<Boolean, Throwable, Void> deleteDevicePushId(String pushId) {
        return toPromise(mGaldrClient.deleteDevicePushId(pushId));
    }

    /**
     * Register this connection with the server.
     * @return  A promise that either resolves with results on success or fails.
     */
    public Promise<Boolean, Throwable, Void> registerConnection() {
        // This also runs automatically each time the status becomes CONNECTED.
        return toPromise(mGaldrClient.registerConnection());
    }

    /**
     * Run a client Block through the galdr client
     * @param block The block to run
     * @return A promise that either resolves with the block's result on success or fails.
     */
    public <T> Promise<T, Throwable, Void> runBlock(final BasicBlock block) {
        // The result type T is whatever the block produces, with no check made here.
        return toPromise(mGaldrClient.runBlock(block));
    }

    /**
     * Adapts the library's Deferred to a jdeferred Promise, carrying only resolution and
     * rejection; progress is never reported. The raw DeferredObject means T is not checked, so a
     * result of a different type surfaces as ClassCastException where the caller uses it.
     */
    private <T> Promise<T, Throwable, Void> toPromise(Deferred deferred) {
        DeferredObject promise = new DeferredObject();

        deferred.addBlocks(
                result -> promise.resolve(result),
                failReason -> {
                    // Returning the reason keeps the source chain failed for any blocks added
                    // after this one.
                    promise.reject(failReason);
                    return failReason;
                }
        );

        return promise.promise();
    }

    // The failure blocks of authenticate, authenticateWithRefreshToken, authenticateAnonymous,
    // authenticateOauthToken and createUser, as this package's *Errback classes call them: the
    // reason rejects the caller's promise and keeps the library chain failed.
    static Object onAuthenticateFailed(DeferredObject deferredObject, Throwable failReason) {
        deferredObject.reject(failReason);
        return failReason;
    }

    static Object onAuthenticateWithRefreshTokenFailed(DeferredObject deferredObject, Throwable failReason) {
        return onAuthenticateFailed(deferredObject, failReason);
    }

    static Object onAuthenticateAnonymousFailed(DeferredObject deferredObject, Throwable failReason) {
        return onAuthenticateFailed(deferredObject, failReason);
    }

    static Object onAuthenticateOauthTokenFailed(DeferredObject deferredObject, Throwable failReason) {
        return onAuthenticateFailed(deferredObject, failReason);
    }

    static Object onCreateUserFailed(DeferredObject deferredObject, Throwable failReason) {
        return onAuthenticateFailed(deferredObject, failReason);
    }
}
