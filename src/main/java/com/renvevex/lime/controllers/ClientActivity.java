/*
 * Base activity that connects every screen to the shared HL client through EventBus, keeps the
 * session going and sends the user back to WelcomeActivity when no usable login state is left.
 * onStart registers with the bus and starts the full client. onResume then either redirects to
 * WelcomeActivity, sends the user to GrantPermissionsActivity, or tries to authenticate.
 * Connection, logout, enterprise, refresh and disclaimer events arrive through subscriber methods;
 * a refresh result updates stored settings and the theme before the subclass's onUserRefreshed
 * runs. Dialog, toast, image-picking and file-URI helpers are shared with subclasses.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.welcome.WelcomeActivity;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.models.CurrentActivity;
import com.renvevex.lime.models.HLAuthenticationHelper;
import com.renvevex.lime.services.BallyhooService;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class ClientActivity extends AppCompatActivity {

    /**
     * Guards register and unregister, so repeated onStart calls never register twice (EventBus
     * throws on a duplicate registration) and unregister only runs while registered.
     */
    private boolean registeredToEventBus;
    /**
     * Built once by getTheme and then returned for the rest of the activity's life.
     */
    private Resources.Theme brandedTheme;

    @Override
    public void onStart() {
        super.onStart();

        // Registration comes first so that events raised while the client starts can reach this
        // subscriber.
        registerToEventBus();
        HLAuthenticationHelper.startHLFullClient();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null when no message dialog was assigned; otherwise the dialog is closed so it does not
        // stay up for a stopped activity.
        if (gcmMessageDialog != null) {
            gcmMessageDialog.dismiss();
        }

        if (unregisterEventBusOnStop()) {
            unregisterFromEventBus();
        }
    }

    /**
     * Subclasses return false to keep getting events while stopped; in that case unregistration
     * moves to onDestroy.
     */
    protected boolean unregisterEventBusOnStop() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + " onCreate");

        // Clears every sticky event on the default bus, so a RefreshUserEvent left from an earlier
        // screen is not redelivered to onRefreshed when this activity registers in onStart.
        EventBus.getDefault().removeAllStickyEvents();
    }

    protected HLClient hlClient = HLClient.getInstance();

    AlertDialog gcmMessageDialog;

    /**
     * The last toast shown, kept so the next one can cancel it instead of queuing behind it.
     */
    private Toast mToast = null;

    @Override
    public Resources.Theme getTheme() {
        // On the first call, the default theme gets the ThemeManager main style applied on top of
        // it whenever that resource id is non-zero; the result is cached for every later call.
        if (brandedTheme != null) {
            return brandedTheme;
        } else {
            Resources.Theme newTheme = super.getTheme();

            // Check if there's a color override
            if (ThemeManager.getInstance().getMainStyleResourceId(this) != 0) {
                newTheme.applyStyle(ThemeManager.getInstance().getMainStyleResourceId(this), true);
            }

            brandedTheme = newTheme;
            return newTheme;
        }
    }

    /**
     * Sets the toolbar as the action bar, with a title string resource and a back arrow. The
     * layout must contain toolbar_actionbar, because the navigation icon is set without a null
     * check.
     */
    protected void setupBasicActionBar(int titleId) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(titleId);
        }
        ((Toolbar) findViewById(R.id.toolbar_actionbar)).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this as the current activity while resumed; onPause removes it again.
        CurrentActivity.add(this);
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + " onResume");

        // WelcomeActivity is never redirected or logged in from here.
        if (!(this instanceof WelcomeActivity)) {

            if (shouldKickBackToWelcomeActivity()) {
                Intent welcomeScreenIntent = new Intent(this, WelcomeActivity.class);
                // Clearing the task means Back cannot return to this screen; zero transitions make
                // the switch without animation.
                welcomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(welcomeScreenIntent);
                overridePendingTransition(0, 0);
            } else {
                // Login is tried only when camera and microphone permissions are already granted;
                // otherwise GrantPermissionsActivity has just been started.
                if (checkRequiredPermissions()) {
                    tryLogin();
                }
            }
        }
    }

    /**
     * Returns true only when no way in remains. The user may stay if any of these holds:
     * auto-login is on (a stored preference, defaulting to the device profile); a refresh token is
     * stored; the disclaimer is accepted and the user is not anonymous on a screen that refuses
     * anonymous login; or the disclaimer is not accepted but this screen allows anonymous login.
     * Example: no auto-login, no token, disclaimer accepted, anonymous user,
     * supportsAnonymousLogin false gives true, so the user is sent back.
     */
    private boolean shouldKickBackToWelcomeActivity() {
        boolean isAutoLogin = SharedPrefsUtil.Companion.readSharedSetting(this, "pref_autologin", DeviceProfileFactory.getInstance().getDeviceProfile().isAutoLogin());
        return !(
            isAutoLogin || hasRefreshToken() || (
                (hlClient.isDisclaimerAccepted() &&
                    !(HLClient.getInstance().getCurrentUser().isAnonymous() && !supportsAnonymousLogin())) ||
                (!hlClient.isDisclaimerAccepted() && supportsAnonymousLogin())
            ));
    }

    private boolean hasRefreshToken() {
        // The empty default means a missing token counts as absent.
        return !TextUtils.isEmpty(SharedPrefsUtil.Companion.readSharedSetting(this, "pref_refreshToken", ""));
    }

    // Event Listeners

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHLConnectionChanged(final HLFullClientConnection connection) {
        Timber.d("Connection Status: %s", connection.getStatus());
        // The subclass hook sees every status first. After that, CONNECTED triggers a login
        // attempt and ERROR shows a dialog with a help link.
        onHLConnectionStatusChanged(connection.getStatus());
        switch (connection.getStatus()) {
            case CONNECTED:
                tryLogin();
                break;

            case ERROR:
                Timber.e("error connecting to Galdr");
                alertDialogWithLink(getResources().getString(R.string.ALERT_INVALID_PROTOCOL_HEADING),
                        getString(R.string.INVALID_PROTOCOL_MSG, ThemeManager.getInstance().getAppName(this)),
                        R.string.HELP_LIGHTNING_URL, "authFailedAlert");
                break;

            default:
                break;
        }
    }

    protected void onHLConnectionStatusChanged(HLConnectionStatus connectionStatus) {
    }

    @Subscribe
    public void handleLogout(LogoutEvent logoutEvent) {
        // Logouts that come from GCM are only logged; every other logout clears the session and
        // shows WelcomeActivity.
        if (logoutEvent.isGcmLogout()) {
            Timber.d("doLogout(GCM)");
        } else {
            doLogout();
        }
    }

    @Subscribe
    public void onEnterpriseUpdated(OnEnterpriseUpdatedEvent event) {
        // A null enterprise colour resets ThemeManager's main colour; the app name follows the
        // product name in both cases.
        if (HLClient.getInstance().getEnterpriseColor() != null) {
            ThemeManager.getInstance().setMainColor(this, HLClient.getInstance().getEnterpriseColor(), true);
        } else {
            ThemeManager.getInstance().setMainColor(this, null, true);
        }
        ThemeManager.getInstance().setAppName(this, HLClient.getInstance().getProductName());
    }

    protected void tryLogin() {

        // Runs only when the helper says authentication is needed. The promise's then sends the
        // user to onAuthenticationSuccess or the error to onAuthenticationFailed.
        if (HLAuthenticationHelper.needAuthenticate() && !(this instanceof WelcomeActivity)) {

            HLAuthenticationHelper.authenticate(supportsAnonymousLogin())
                    .then(this::onAuthenticationSuccess, this::onAuthenticationFailed);
        }
    }

    /**
     * Subclasses return true to let authenticate accept an anonymous login; this also loosens
     * shouldKickBackToWelcomeActivity.
     */
    protected boolean supportsAnonymousLogin() {
        return false;
    }

    protected void onAuthenticationSuccess(HLAuthenticatedUser authenticatedUser) {

        // The stored refresh token is what later lets hasRefreshToken keep screens out of
        // WelcomeActivity. BallyhooService is then started with the application context.
        SharedPrefsUtil.Companion.saveSharedSetting(this, "pref_refreshToken", authenticatedUser.getRefreshToken());
        SharedPrefsUtil.Companion.saveSharedSetting(this, "pref_current_user_id", authenticatedUser.getUserId());

        Intent intent = new Intent(LimeApp.getContext(), BallyhooService.class);
        startService(intent);
    }

    protected void onAuthenticationFailed(Throwable error) {
    }

    /**
     * The push registration id is read and deleted on the server before clearCredentials runs.
     * Navigation is skipped when WelcomeActivity is already in the foreground, so a second welcome
     * screen is not stacked.
     */
    protected void doLogout() {
        Timber.d("doLogout()");
        hlClient.logout();
        String regId = SharedPrefsUtil.Companion.readSharedSetting(this, "registration_id", null);
        if (regId != null) {
            hlClient.deleteDevicePushId(regId);
        }
        SharedPrefsUtil.Companion.clearCredentials(this);
        LimeApp.showTutorial = true;

        if (!(Foreground.get().getCurrent() instanceof WelcomeActivity)) {
            Intent loginIntent = new Intent(this, WelcomeActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(loginIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        CurrentActivity.remove(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only subclasses that stayed registered past onStop unregister here; the others were
        // already unregistered in onStop.
        if (!unregisterEventBusOnStop()) {
            if (registeredToEventBus) {
                unregisterFromEventBus();
            }
        }
    }

    private void registerToEventBus() {
        if (!registeredToEventBus) {
            EventBus.getDefault().register(this);
            registeredToEventBus = true;
        }
    }

    private void unregisterFromEventBus() {
        if (registeredToEventBus) {
            EventBus.getDefault().unregister(this);
            registeredToEventBus = false;
        }
    }

    // Refresh Handling

    @Subscribe(sticky = true)
    public void onRefreshed(RefreshUserEvent refreshEvent) {

        // Because the subscription is sticky, the latest RefreshUserEvent is also delivered when
        // an activity registers later. Removing it at the end keeps the next registration from
        // handling it again.
        Timber.d("onRefreshed %s", getLocalClassName());
        // The Crashlytics user id is set whether the refresh succeeded or failed.
        String id = String.valueOf(HLClient.getInstance().getHLGaldrClient().getCurrentUser().getId());
        FirebaseCrashlytics.getInstance().setUserId(id);
        if (refreshEvent.isSuccess()) {
            // Stores enterprise membership, which inEnterprise reads later.
            SharedPrefsUtil.Companion.saveSharedSetting(this, "pref_in_enterprise", HLClient.getInstance().getCurrentUser().inEnterprise());
            if (HLClient.getInstance().getEnterpriseColor() != null) {
                ThemeManager.getInstance().setMainColor(this, HLClient.getInstance().getEnterpriseColor(), true);
            } else {
                ThemeManager.getInstance().setMainColor(this, null, true);
            }
            ThemeManager.getInstance().setAppName(this, HLClient.getInstance().getProductName());
        } else {
            // Failures go through handleAuthFailedError; both paths then reach onUserRefreshed.
            Throwable throwable = refreshEvent.getError();
            handleAuthFailedError(throwable);
        }
        onUserRefreshed(refreshEvent);
        EventBus.getDefault().removeStickyEvent(refreshEvent);
    }

    /**
     * Receives the string resource id chosen by handleAuthFailedError; the default only logs it.
     */
    protected void onRefreshFailed(int doNotHaveFriends) {
        Timber.d("onRefreshFailed");
    }

    /**
     * Called after every refresh event, whether it succeeded or failed.
     */
    public abstract void onUserRefreshed(RefreshUserEvent event);

    protected boolean inEnterprise() {
        return SharedPrefsUtil.Companion.readSharedSetting(this, "pref_in_enterprise", false);
    }

    // launch DisclaimerActivity when disclaimers are required

    @Subscribe
    public void onDisclaimerRequiredEvent(final DisclaimerRequiredEvent event) {
        Timber.d("show disclaimer activity");
        // Starts DisclaimerActivity from whichever registered activity receives the event.
        Intent disclaimerIntent = new Intent(this, DisclaimerActivity.class);
        startActivity(disclaimerIntent);
    }

    // Error alerts

    public void handleAuthFailedError(Throwable errorThrowable) {
        // Chooses a message resource by error type. A BallyhooExceptionDB match uses its
        // description; UnknownHostException uses UNKNOWN_HOST_ERROR; an IOException whose message
        // equals INVALID_PROTOCOL, ignoring case, uses the protocol message with a help link. Any
        // other error shows the generic alert at once. Example: an UnknownHostException ends in
        // onRefreshFailed(UNKNOWN_HOST_ERROR).
        int errorMessageId = R.string.SIGN_IN_ERROR_MESSAGE;
        // -1 means no help link; only the protocol branch changes it.
        int textIdHelpUrl = -1;
        boolean isBallyhooException = BallyhooExceptionDB.isBallyhooException(errorThrowable);
        if (isBallyhooException) {
            errorMessageId = BallyhooExceptionDB.getDescription(errorThrowable);
        } else if (errorThrowable instanceof UnknownHostException) {
            errorMessageId = R.string.UNKNOWN_HOST_ERROR;

        } else if (errorThrowable instanceof IOException && getResources().getString(R.string.INVALID_PROTOCOL).equalsIgnoreCase(errorThrowable.getMessage())) {
            errorMessageId = R.string.INVALID_PROTOCOL_MSG;
            textIdHelpUrl = R.string.HELP_LIGHTNING_URL;

        } else {
            // This branch leaves errorMessageId at SIGN_IN_ERROR_MESSAGE, so onRefreshFailed still
            // runs after the alert.
            alertDialog(R.string.ALERT_ERROR_HEADING, R.string.SIGN_IN_ERROR_MESSAGE, "authFailedAlert");
        }
        if (textIdHelpUrl != -1) {
            alertDialogWithLink(R.string.ALERT_INVALID_PROTOCOL_HEADING, errorMessageId, R.string.HELP_LIGHTNING_URL, "authFailedAlert");
        } else {
            onRefreshFailed(errorMessageId);
        }
    }

    public void alertDialog(int title, int body, String tag) {
        // Every dialog helper does nothing while the activity is finishing.
        if (!isFinishing()) {
            HLDialogFragment alertDialog =
                    HLDialogFragment.newAlertInstance(title, body);
            alertDialog.show(getSupportFragmentManager(), tag);
        }
    }

    public void alertDialog(String title, String body) {
        if (!isFinishing()) {
            // A plain AlertDialog rather than a fragment; the OK button only dismisses it.
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to be done.
                        }
                    })
                    .create().show();
        }
    }

    public void alertDialogWithLink(int titleTextId, int bodyTextIdWithUrl, int helpTextId, String fragmentTag) {
        if (!isFinishing()) {
            HLDialogFragment alertDialogWithLink = HLDialogFragment.newAlertInstanceWithLink(titleTextId, bodyTextIdWithUrl, helpTextId);
            // Not cancelable, so Back or a tap outside does not close it.
            alertDialogWithLink.setCancelable(false);
            alertDialogWithLink.show(getSupportFragmentManager(), fragmentTag);
        }
    }

    public void alertDialogWithLink(String title, String body, int helpTextId, String tag) {
        // Same as the resource-id version, but takes text that is already resolved.
        if (!isFinishing()) {
            HLDialogFragment alertDialogWithLink = HLDialogFragment.newAlertInstanceWithLink(title, body, helpTextId);
            alertDialogWithLink.setCancelable(false);
            alertDialogWithLink.show(getSupportFragmentManager(), tag);
        }
    }

    protected void progressDialog(int title, String tag) {
        if (!isFinishing()) {
            // The tag lets callers find and dismiss the dialog later through the fragment manager.
            HLDialogFragment progressFragment =
                    HLDialogFragment.newProgressInstance(title);
            progressFragment.show(getSupportFragmentManager(), tag);
        }
    }


    // Toasts

    // Duration = Toast.LENGTH_LONG
    public void showToast(int id) {
        // Two ints resolve to the (int, int) duration overload, not the varargs one, because Java
        // picks non-varargs overloads first.
        showToast(id, Toast.LENGTH_LONG);
    }

    // Duration = Toast.LENGTH_LONG
    public void showToast(int id, Object... params) {
        // A call such as showToast(id, 5) resolves to the duration overload, so one int after the
        // id is never treated as a format argument.
        showToast(getString(id, params));
    }

    // Duration = Toast.LENGTH_LONG
    protected void showToast(String msg) {
        // Cancels the previous toast first. Uses the application context and shows even while
        // finishing, unlike the (int, int) overload.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(LimeApp.getContext(), msg, Toast.LENGTH_LONG);
        mToast.show();
    }

    protected void showToast(int id, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }
        if (!isFinishing()) {
            mToast = Toast.makeText(this, getString(id), duration);
            mToast.show();
        }
    }

    private boolean checkRequiredPermissions() {

        Timber.v("checkRequiredPermissions");

        boolean permissionsGranted = PermissionsUtil.checkCameraMicrophonePermissions(this);
        if (!permissionsGranted) {
            // The permissions screen opens without animation, and false tells onResume not to try
            // a login.
            startActivity(new Intent(this, GrantPermissionsActivity.class));
            overridePendingTransition(0, 0);
            return false;
        } else
            return true;
    }

    public void chooseExistingImage(Activity activity) {
        // Request code 100 is what the caller's onActivityResult receives; the Fragment overload
        // sends the result to that fragment.
        activity.startActivityForResult(getChoosePhotoIntent(), 100);
    }

    public void chooseExistingImage(Fragment fragment) {
        fragment.startActivityForResult(getChoosePhotoIntent(), 100);
    }

    private Intent getChoosePhotoIntent() {
        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/*");
        return getImageIntent;
    }

    public boolean shouldShowCameraOrStoragePermissionsSnackbar(int permissionId) {
        // Id 0 checks WRITE_EXTERNAL_STORAGE and id 3 checks CAMERA; any other id returns false.
        // True means the system would not show a rationale for that permission.
        return (permissionId == 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
            (permissionId == 3 && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA));
    }

    public Uri getUriFromFile(File file) {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(this, "net.torvator.diversey.fileprovider", file);
    }
}
