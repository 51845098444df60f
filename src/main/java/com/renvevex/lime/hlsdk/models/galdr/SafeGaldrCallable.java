/*
 * Wraps a Galdr request so that it runs only for a user with an auth token, optionally only for a
 * user who is not anonymous, and retries after a token refresh. The checks in call() run in order:
 * an empty token, then the anonymous block, then the wrapped callable with a RetryErrback
 * attached. Refusals and start-up exceptions come back as a Deferred from raiseError instead of
 * being thrown.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.concurrent.Callable;

import timber.log.Timber;

class SafeGaldrCallable implements Callable<Deferred> {
    private final HLGaldrClient hlGaldrClient;
    Callable<Deferred> callable;
    boolean blockAnonymous;

    SafeGaldrCallable(HLGaldrClient hlGaldrClient, Callable<Deferred> callable) {
        this(hlGaldrClient, callable, false);
    }

    SafeGaldrCallable(HLGaldrClient hlGaldrClient, Callable<Deferred> callable, boolean blockAnonymous) {
        this.hlGaldrClient = hlGaldrClient;
        this.callable = callable;
        this.blockAnonymous = blockAnonymous;
    }

    @Override
    public Deferred call() {
        // If getGaldrClient() returns null, this check is passed over even when the token is
        // empty.
        if(TextUtils.isEmpty(this.hlGaldrClient.getCurrentUser().getAuthToken()) && this.hlGaldrClient.getGaldrClient() != null) {
            Timber.d("andr-1336 no auth token!");
            return this.hlGaldrClient.getGaldrClient().raiseError(new Exception("user doesn't exist"));
        }
        if(blockAnonymous && this.hlGaldrClient.getCurrentUser().isAnonymous()) {
            Timber.d("Anonymous can't use this");
            return this.hlGaldrClient.getGaldrClient().raiseError(new Exception("Anonymous can't use this"));
        }
        else {
            try {
                Deferred callableDeferred = callable.call();
                // retry once with a refreshed token if the auth token has expired
                callableDeferred.addErrback(new RetryErrback(this.hlGaldrClient, new Callable<Deferred>() {
                    @Override
                    public Deferred call() throws Exception {
                        return callable.call();
                    }
                }));
                return callableDeferred;
            } catch (Exception e){
                e.printStackTrace();
                // Any exception thrown while starting the call is passed on as the error.
                return this.hlGaldrClient.getGaldrClient().raiseError(e);
            }
        }
    }
}
