/*
 * Tracks the sign-in state for an HLGaldrClient and drives the sign-in paths: anonymous, user name
 * and password, OAuth tokens, and refresh token. Each path sets a status, obtains tokens through
 * the client, stores them on the current user, and then runs checkDisclaimer. checkDisclaimer
 * loads user info, permissions and enterprises, then either posts a DisclaimerRequiredEvent or
 * moves the status to PASSED_DISCLAIMER_CHECK. The shared authenticateErrback resets both the
 * status and the current user when a path fails. isAuthenticated and isPassedDisclaimerCheck
 * combine the stored status with the current token and the connection state.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

class AuthenticationManager implements IAuthenticationManager{

    HLGaldrClient hlGaldrClient;

    AuthenticationManager(HLGaldrClient hlGaldrClient){
        this.hlGaldrClient = hlGaldrClient;
    }

    /**
     * Shared failure handler for the sign-in paths: it logs, drops the status back to
     * NOT_AUTHENTICATED and replaces the user with the NULL_USER sentinel, so a failed sign-in
     * leaves no half-stored tokens behind.
     */
    private Errback authenticateErrback = new Errback() {
        @Override
        public Object eb(Throwable x) throws Exception {
            Timber.e(x, "error authenticating");
            setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
            hlGaldrClient.setCurrentUser(HLUser.NULL_USER);
            return x;
        }
    };

    @Override
    public boolean isAuthenticated(){
        // The status alone is not enough: the user also needs a non-empty token and a live
        // connection. For example, AUTHENTICATED with a disconnected client gives false.
        return !TextUtils.isEmpty(hlGaldrClient.getCurrentUser().getAuthToken()) &&
                hlGaldrClient.isConnected() &&
                (authenticationStatus == AuthenticationStatus.PASSED_DISCLAIMER_CHECK ||
                    authenticationStatus == AuthenticationStatus.AUTHENTICATED);
    }

    @Override
    public boolean isPassedDisclaimerCheck(){
        // Stricter than isAuthenticated: AUTHENTICATED alone gives false here, because only
        // PASSED_DISCLAIMER_CHECK counts.
        return !TextUtils.isEmpty(hlGaldrClient.getCurrentUser().getAuthToken()) &&
                hlGaldrClient.isConnected() &&
                (authenticationStatus == AuthenticationStatus.PASSED_DISCLAIMER_CHECK);
    }

    /**
     * Volatile so that isAuthenticated, isPassedDisclaimerCheck and onDisclaimerAccept, which read
     * the field without the lock, see the latest write.
     */
    private volatile AuthenticationStatus authenticationStatus = AuthenticationStatus.NOT_AUTHENTICATED;
    @Override
    public synchronized void setAuthenticationStatus(AuthenticationStatus authenticationStatus){
        Timber.d("setAuthenticationStatus: %s", authenticationStatus);
        this.authenticationStatus = authenticationStatus;
    }

    @Override
    public synchronized AuthenticationStatus getAuthenticationStatus(){
        return authenticationStatus;
    }

    /**
     * Writes the field directly, without taking the lock or logging.
     */
    void shutDown(){
        authenticationStatus = AuthenticationStatus.NOT_AUTHENTICATED;
    }

    @Override
    public Deferred anonymousAuthenticate(){
        Timber.d("andr-1893 anonymousAuthenticate");
        // Set before the request, so that onDisclaimerAccept later finds AUTHENTICATING and
        // promotes it; this path never sets AUTHENTICATED.
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        Deferred anonymousAuthenticateDeferred =
                hlGaldrClient.mGaldrClient.anonymousAuthenticate(Util.getDeviceId(hlGaldrClient.getContext()));
        anonymousAuthenticateDeferred.addCallback(
                token -> {
                    Timber.d("andr-1893 Authenticated anonymously.");
                    // The anonymous result is a single token string, so the user is built without
                    // a refresh token.
                    hlGaldrClient.setCurrentUser(new HLUser((String) token));
                    // Passing true makes onDisclaimerAccept skip refreshUser for this user.
                    return checkDisclaimer(true);
                });
        // Added on its own, so it also covers a failure of the disclaimer check's requests.
        anonymousAuthenticateDeferred.addErrback(authenticateErrback);
        return anonymousAuthenticateDeferred;
    }

    @Override
    public Deferred authenticate(String userOrEmail, String password){
        Timber.d("andr-1893 authenticate");
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        Deferred authenticateDeferred =
                hlGaldrClient.mGaldrClient.userAuthenticate(userOrEmail, password, Util.getDeviceId(hlGaldrClient.getContext()));
        authenticateDeferred.addCallback(
                params -> {
                    Timber.d("andr-1893 Authenticated. Getting info");
                    // params holds the auth token at index 0 and the refresh token at index 1.
                    setCurrentUser((Object[])params);    //authenticating the user first
                    setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED);
                    return checkDisclaimer(false);
                });
        // Added on its own, so it also covers a failure of the disclaimer check's requests.
        authenticateDeferred.addErrback(authenticateErrback);
        return authenticateDeferred;
    }

    @Override
    public Deferred onSuccessfulOauthAuthentication(String authToken, String refreshToken) {
        Timber.d("onSuccessfulOauthAuthentication");
        // The tokens were obtained elsewhere, so no request is made; the user is updated and
        // registered at once.
        setCurrentUser(new Object[]{authToken, refreshToken});
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED);
        // Registers before the check here, whereas authenticateWithRefreshToken registers only
        // after the check.
        hlGaldrClient.registerConnection();
        Deferred checkDisclaimerDeferred = checkDisclaimer(false);
        // A failure of the disclaimer check's requests resets the sign-in, as on the other paths.
        checkDisclaimerDeferred.addErrback(authenticateErrback);
        return checkDisclaimerDeferred;
    }

    @Override
    public Deferred refreshUserToken(String userRefreshToken) {
        Timber.d("andr-1893 refreshUserToken");

        // Sends the current auth token together with the refresh token and leaves the status
        // unchanged, which lets RetryErrback call this in the middle of a session.
        Deferred userRefreshTokenDeferred = hlGaldrClient.mGaldrClient.userRefreshToken(
                hlGaldrClient.mCurrentUser.getAuthToken(), userRefreshToken);
        userRefreshTokenDeferred.addBlocks(
                params -> {
                    setCurrentUser((Object[])params);
                    return true;
                },
                e -> {
                    // A deactivated account also posts a LogoutEvent; the error is rethrown in
                    // every case, so errbacks added later still see it.
                    if(BallyhooExceptionDB.isAccountDeactivatedException(e)){
                        EventBus.getDefault().post(new LogoutEvent());
                    }
                    throw (Exception) e;
                }
        );
        return userRefreshTokenDeferred;
    }

    @Override
    public Deferred authenticateWithRefreshToken(String userRefreshToken){
        Timber.d("andr-1893 refreshUserToken");
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        Deferred userRefreshTokenDeferred = refreshUserToken(userRefreshToken);
        userRefreshTokenDeferred.addCallback(
                params -> {
                    // refreshUserToken has already stored the new tokens in its own callback, so
                    // this callback only updates the status.
                    setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED);
                    return checkDisclaimer(false);
                });
        // Added on its own, so it also covers a failure of the disclaimer check's requests.
        userRefreshTokenDeferred.addErrback(authenticateErrback);
        // Added last, so registration follows the disclaimer check.
        userRefreshTokenDeferred.addCallback( object -> hlGaldrClient.registerConnection() );

        return userRefreshTokenDeferred;
    }

    @Override
    public Deferred checkDisclaimer(boolean isAnonymous){
        // Each step below is added in order to the one Deferred. Permissions and enterprises are
        // skipped for anonymous users, which simply pass true along.
        Deferred userInfoDeferred = hlGaldrClient.updateUserInfo();

        userInfoDeferred.addCallback( o -> {
            if(!hlGaldrClient.mCurrentUser.isAnonymous())
                return hlGaldrClient.updateUserPermissions();
            else return true;
        });

        userInfoDeferred.addCallback( o -> {
            if(!hlGaldrClient.mCurrentUser.isAnonymous())
                return hlGaldrClient.updateUserEnterprises();
            else return true;
        });

        userInfoDeferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                // The Boolean produced here is what the final callback below receives.
                return hlGaldrClient.getCurrentUser().needsToAcceptDisclaimer();
            }
        });
        userInfoDeferred.addErrback(new Errback() {
            @Override
            public Object eb(Throwable t) throws Exception {
                // Logs the failure of any earlier step and rethrows it, so the caller's errbacks
                // still see it.
                Timber.e(t, "error getting basic user info");
                throw (Exception)t;
            }
        });
        userInfoDeferred.addCallback(new Callback<Boolean>() {
            @Override
            public Object cb(Boolean b) throws Exception {
                // true: posts the event and leaves the status as it is. false: accepts at once
                // through onDisclaimerAccept. Either way the step yields true.
                if(b){
                    EventBus.getDefault().post(new DisclaimerRequiredEvent());
                }
                else onDisclaimerAccept(isAnonymous);
                return true;
            }
        });
        return userInfoDeferred;
    }

    /**
     * Promotes only from AUTHENTICATING or AUTHENTICATED. A named user then gets refreshUser's
     * Deferred. For an anonymous user, or for any other status (which is left unchanged), the
     * result is a runBlock Deferred that yields true.
     */
    Deferred onDisclaimerAccept(boolean isAnonymous){
        if(authenticationStatus == AuthenticationStatus.AUTHENTICATING ||
                authenticationStatus == AuthenticationStatus.AUTHENTICATED){
            setAuthenticationStatus(AuthenticationStatus.PASSED_DISCLAIMER_CHECK);
            if (!isAnonymous)
                return hlGaldrClient.refreshUser(hlGaldrClient.mCurrentUser);
        }
        return hlGaldrClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return true;
            }
        });
    }

    /**
     * tokens[0] is the auth token and tokens[1] the refresh token. A new user is created only when
     * the current user is the NULL_USER sentinel, compared by identity; otherwise the existing
     * object is updated in place.
     */
    private void setCurrentUser(Object[] tokens){
        if (hlGaldrClient.mCurrentUser == HLUser.NULL_USER)
            hlGaldrClient.setCurrentUser(new HLUser((String) tokens[0], (String) tokens[1]));
        else {
            hlGaldrClient.mCurrentUser.setAuthToken((String) tokens[0]);
            hlGaldrClient.mCurrentUser.setRefreshToken((String) tokens[1]);
        }
    }
}
