/*
 * Contract for the Galdr sign-in state and flows. Each sign-in flow returns a Deferred, while the
 * two boolean checks report readiness from the stored status.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Deferred;

public interface IAuthenticationManager {
    void setAuthenticationStatus(AuthenticationStatus authenticationStatus);

    Deferred anonymousAuthenticate();
    Deferred authenticate(String userOrEmail, String password);
    Deferred onSuccessfulOauthAuthentication(String authToken, String refreshToken);
    Deferred refreshUserToken(String userRefreshToken);
    Deferred authenticateWithRefreshToken(String userRefreshToken);
    Deferred checkDisclaimer(boolean isAnonymous);

    AuthenticationStatus getAuthenticationStatus();

    boolean isAuthenticated();
    boolean isPassedDisclaimerCheck();
}
