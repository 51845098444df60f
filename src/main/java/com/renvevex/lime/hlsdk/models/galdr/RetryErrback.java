/*
 * Errback that retries an operation after an expired auth token. Other failures are rethrown
 * unchanged. For an expired token, it asks the authentication manager to refresh using the current
 * user's refresh token. If the refresh succeeds, it calls the stored callable again from the
 * refresh Deferred's callback; if the refresh fails, it logs the error and rethrows it.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

import java.util.concurrent.Callable;

import timber.log.Timber;

class RetryErrback implements Errback {

    private final HLGaldrClient hlGaldrClient;
    private final Callable<Deferred> callable;

    RetryErrback(HLGaldrClient hlGaldrClient, Callable<Deferred> callable) {
        this.hlGaldrClient = hlGaldrClient;
        this.callable = callable;
    }

    @Override
    public Object eb(Throwable e) throws Exception {
        if (!BallyhooExceptionDB.isAuthTokenExpiredException(e)) {
            throw (Exception) e;
        }
        Timber.d("Token needs to be refreshed.");
        Deferred userRefreshTokenDeferred = hlGaldrClient.getAuthenticationManager().refreshUserToken(hlGaldrClient.getCurrentUser().getRefreshToken());
        userRefreshTokenDeferred.addCallback(t -> {
            Timber.d("Trying again with a fresh token.");
            return callable.call();
        });
        userRefreshTokenDeferred.addErrback(new Errback() {
            @Override
            public Object eb(Throwable t) throws Exception {
                Timber.e(t, "refreshing token failed");
                throw (Exception) t;
            }
        });
        // The caller's chain continues from this refresh Deferred in place of the original
        // failure.
        return userRefreshTokenDeferred;
    }
}
