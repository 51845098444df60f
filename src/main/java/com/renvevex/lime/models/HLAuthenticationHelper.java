package com.renvevex.lime.models;

import android.content.Context;
import android.text.TextUtils;

import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLSDKConfig;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.device.DeviceProfile;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

import timber.log.Timber;

/**
 * Starts the full client and signs the user in again from what the app stored: the saved
 * username and password when auto-login is on, else the refresh token of the last sign-in, else
 * an anonymous sign-in where the screen allows one.
 */
public class HLAuthenticationHelper {

    private HLAuthenticationHelper() {
    }

    /**
     * Points the client at the Ballyhoo server and starts it. The host and port come from the
     * development override prefs "hl.ballyhoo_host" and "hl.ballyhoo_host_port" when both are
     * stored (HLWelcomeFragment writes and wipes them), otherwise from the app's resources. A
     * client that is already running keeps its connection; a new server takes effect after
     * HLClient.shutdown().
     */
    public static void startHLFullClient() {
        Context context = LimeApp.getContext();
        HLClient client = HLClient.getInstance();

        String host = SharedPrefsUtil.Companion.readSharedSetting(context, "hl.ballyhoo_host", "");
        int port = SharedPrefsUtil.Companion.readSharedSetting(context, "hl.ballyhoo_host_port", 0);
        if (TextUtils.isEmpty(host) || port == 0) {
            host = context.getString(R.string.ballyhoo_host);
            port = context.getResources().getInteger(R.integer.ballyhoo_host_port);
        }

        HLSDKConfig config = client.getHlsdkConfig();
        client.setConfig(new HLSDKConfig(config.getCitronUrl(), config.getFermataUrl(), config.getTorvaTorApiKey(),
                host, port, config.isAntiphonyUseTls()));
        client.start(context);
    }

    /**
     * True when the client is neither signed in nor signing in.
     */
    public static boolean needAuthenticate() {
        HLClient client = HLClient.getInstance();
        return !client.authenticated() &&
                client.getHLGaldrClient().getAuthenticationManager().getAuthenticationStatus() != AuthenticationStatus.AUTHENTICATING;
    }

    /**
     * Auto-login ("pref_autologin", by default the device profile's) signs in with the stored
     * "pref_username" and "pref_password", or with the device profile's account when none are
     * stored. Otherwise a stored "pref_refreshToken" is used, otherwise an anonymous sign-in when
     * allowAnonymous. With none of these the promise fails.
     */
    public static Promise<HLAuthenticatedUser, Throwable, Void> authenticate(boolean allowAnonymous) {
        Context context = LimeApp.getContext();
        HLClient client = HLClient.getInstance();
        DeviceProfile deviceProfile = DeviceProfileFactory.getInstance().getDeviceProfile();

        if (SharedPrefsUtil.Companion.readSharedSetting(context, "pref_autologin", deviceProfile.isAutoLogin())) {
            String username = SharedPrefsUtil.Companion.readSharedSetting(context, "pref_username", "");
            String password = SharedPrefsUtil.Companion.readSharedSetting(context, "pref_password", "");
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                username = deviceProfile.getAutoLoginUser();
                password = deviceProfile.getAutoLoginPassword();
            }
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                Timber.d("authenticate with the stored account");
                return client.authenticate(username, password);
            }
        }

        String refreshToken = SharedPrefsUtil.Companion.readSharedSetting(context, "pref_refreshToken", "");
        if (!TextUtils.isEmpty(refreshToken)) {
            Timber.d("authenticate with the refresh token");
            return client.authenticateWithRefreshToken(refreshToken);
        }

        if (allowAnonymous) {
            Timber.d("authenticate anonymously");
            return client.authenticateAnonymous();
        }

        return new DeferredObject<HLAuthenticatedUser, Throwable, Void>()
                .reject(new IllegalStateException("No stored sign-in"))
                .promise();
    }
}
