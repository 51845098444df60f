/*
 * Hosts the welcome and login screen: it keeps one HLWelcomeFragment under a fixed tag and
 * forwards client events to it. A doLogout extra triggers HLClient logout both at creation and on
 * a new intent. Other new intents that match the OAuth redirect scheme and sign-in host are
 * decoded by the fragment. Refresh results, connection status and authentication outcomes from
 * ClientActivity are routed to the fragment by looking it up by tag each time, and every resume
 * starts the full client.
 */
package com.renvevex.lime.controllers.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.models.HLAuthenticationHelper;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class WelcomeActivity extends ClientActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Every fragment lookup in this class uses this tag, so it must match the tag given when the
     * fragment is added.
     */
    private final String HL_WELCOME_FRAGMENT_TAG = "hl_welcome_fragment_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_activity_layout);

        // After recreation the fragment manager restores the tagged fragment itself, and this
        // check stops a second copy being added.
        if (getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.welcome_view, new HLWelcomeFragment(), HL_WELCOME_FRAGMENT_TAG).commit();
        }

        // The extra must be present and true, so an intent without it never logs out.
        if (getIntent() != null && getIntent().hasExtra("doLogout") && getIntent().getBooleanExtra("doLogout", false)) {
            HLClient.getInstance().logout();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newest intent rather than the one that
        // launched the activity.
        setIntent(intent);

        // if we need to logout...do it, otherwise handle the deep link returning from O'Auth login
        if (intent.getBooleanExtra("doLogout", false)) {
            HLClient.getInstance().logout();
        } else {
            handleNewOauthIntent(intent);
        }
    }

    private void handleNewOauthIntent(Intent intent) {
        // The scheme and the host must both match the string resources. A URI with the right
        // scheme but another host is ignored.
        if (intent.getData() != null &&
                TextUtils.equals(intent.getData().getScheme(), getString(R.string.oauth_redirect_scheme)) &&
                TextUtils.equals(intent.getData().getHost(), getString(R.string.oauth_sign_in))) {
            try {
                // requireNonNull turns a missing fragment into the NullPointerException caught
                // below, so the redirect is logged and dropped.
                HLWelcomeFragment fragment = ((HLWelcomeFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG)));
                fragment.decodeOauthReturn(intent.getData());
            } catch (NullPointerException e) {
                Timber.e(e, "couldn't find our fragment");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Timber.d("back pressed");

        // The default back handling runs only when the fragment returns true; false means the
        // fragment handled the press itself.
        if (((HLWelcomeFragment) getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG)).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not just on the first start.
        HLAuthenticationHelper.startHLFullClient();
    }

    /**
     * Saved credentials are cleared before the logout event is posted, then an alert shows
     * failureId as its message.
     */
    @Override
    protected void onRefreshFailed(int failureId) {
        // clear any saved credentials
        SharedPrefsUtil.Companion.clearCredentials(this);

        // force logout
        EventBus.getDefault().post(new LogoutEvent(true));

        alertDialog(R.string.ALERT_ERROR_HEADING, failureId, "authFailedAlert");
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent user) {
        HLWelcomeFragment fragment = ((HLWelcomeFragment) getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG));
        fragment.onUserRefreshed(user);
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus status) {
        // only get stuff once we know we are connected
        if (status == HLConnectionStatus.CONNECTED) {
            // The policy is requested only on CONNECTED and arrives asynchronously. The fragment
            // may be gone by then, hence the null check.
            HLClient.getInstance().getPasswordPolicy()
                    .done(
                            policy -> {
                                HLWelcomeFragment fragment = (HLWelcomeFragment) getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG);
                                if (fragment != null) {
                                    fragment.onUserPasswordPolicyRetrieved(policy);
                                }
                            }
                    );
        }
    }

    @Override
    protected void onAuthenticationSuccess(HLAuthenticatedUser user) {
        super.onAuthenticationSuccess(user);
        // When the client reports that the disclaimer still needs accepting, the fragment is not
        // told of the success here.
        if (!hlClient.needsToAcceptDisclaimer()) {
            try {
                ((HLWelcomeFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG))).onPassedDisclaimerCheck(user);
            } catch (NullPointerException e) {
                Timber.e(e, "Fragment was null");
            }
        }
    }

    /**
     * The fragment's progress indicator is turned off before the error is handled, so the screen
     * does not keep showing loading.
     */
    @Override
    public void onAuthenticationFailed(Throwable t) {
        ((HLWelcomeFragment) getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG)).showProgress(false);
        handleAuthFailedError(t);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
