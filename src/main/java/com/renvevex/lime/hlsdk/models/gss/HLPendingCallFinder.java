/*
 * Searches a list of sessions for a pending call by briefly connecting to each session's GSS
 * server. nextPendingCall skips sessions without active video. For the first session that has it,
 * checkSessionForPendingCall gets the GSS auth from the Galdr client, connects, authenticates and
 * asks for a pending call. The GSS client is shut down after the check, whatever the result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;

import java.util.ArrayList;

import timber.log.Timber;

public class HLPendingCallFinder extends HLGssClient {

    /**
     * Supplies the GSS auth, current user, context and runBlock used in the search.
     */
    private HLGaldrClient hlGaldrClient;

    public HLPendingCallFinder(final HLGaldrClient hlGaldrClient) {
        this.hlGaldrClient = hlGaldrClient;
    }

    public Deferred nextPendingCall(final GaldrSession session, final ArrayList<GaldrSession> sessionsToCheck) {

        Timber.d("nextPendingCall and video is active: %s", session.isVideoActive());
        // Only the first session with active video is checked. If it has no pending call, the
        // result is false and the remaining sessions are not tried.
        if (session.isVideoActive()) {

            Deferred df = checkSessionForPendingCall(session);
            df.addBlocks(
                    new Callback<Boolean>() {
                        @Override
                        public Object cb(final Boolean result) throws Exception {
                            // Runs before the result is read, so the connection is closed whether
                            // or not a call was found.
                            shutdownGssClient();
                            // The check's result is read as a Boolean: true returns the session
                            // itself, and anything else returns false.
                            if (result) {
                                Timber.d("got a pending call with id: %s", session.getId());
                                return session;
                            } else {
                                return false;
                            }
                        }
                    },
                    e -> onCheckPendingCallFailed(e));

            return df;
        } else {

            // Removes the head of the caller's list on each step, so the list passed in is
            // consumed as the search goes on.
            if (sessionsToCheck.size() > 0) {
                return nextPendingCall(sessionsToCheck.remove(0), sessionsToCheck);
            } else {
                // With no sessions left, a block returning false is handed to the Galdr client's
                // runBlock.
                return hlGaldrClient.runBlock(() -> false);
            }
        }
    }

    /**
     * Logs the failure, shuts down the GSS client and rethrows it as an Exception so the caller
     * still sees the error.
     */
    Object onCheckPendingCallFailed(Throwable e) throws Exception {
        Timber.e(e, "Error checking for pending call");
        ((Throwable) e).printStackTrace();
        shutdownGssClient();
        throw (Exception) e;
    }

    // connect to the session's GSS and check it for pending calls
    private Deferred checkSessionForPendingCall(final GaldrSession session) {
        // Uses the session's token to get the GSS server address and token; the result is stored
        // before connectToGss, which needs it.
        Deferred df = hlGaldrClient.getGssSessionAuth(session.getToken());
        df.addCallback(
                (result) -> {
                    mGssSessionAuth = (GssSessionAuth) result;
                    connectToGss();

                    // authenticate -> look for pending calls
                    Deferred df2 = _authenticate(mGssSessionAuth.getGssToken(), hlGaldrClient.getCurrentUser().getAuthToken(), Util.getDeviceId(hlGaldrClient.getContext()));
                    // On success the chain continues with the pending-call check, and
                    // _authenticate has already stored the participant token that it sends.
                    df2.addBlocks(
                            o -> _checkPendingCall(),
                            e -> onGssAuthenticateFailed(e));
                    return df2;

                });
        return df;
    }

    /**
     * Logs and rethrows, and does not shut the client down itself.
     */
    static Object onGssAuthenticateFailed(Throwable e) throws Exception {
        Timber.e(e, "Error authenticating with GSS");
        ((Throwable) e).printStackTrace();
        throw (Exception) e;
    }

    @Override
    public void onScreenCaptured(Bitmap bitmap) {
        // ignore
    }

}
