/*
 * Blocks the app until camera and microphone permissions are held. It asks only for whichever of
 * the two is missing and, after a denial, falls back to a rationale dialog or the system app
 * settings screen. onResume either asks at once for auto-login device profiles or closes silently
 * when both permissions are already granted. The two result callbacks set flags that stop that
 * silent close once the user has answered. Each success path shows a toast and fades out after one
 * second, while leaving without the permissions closes the whole task through finishAffinity.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;

public class GrantPermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request codes for the three permission combinations; each branch of
     * onRequestPermissionsResult matches one of them.
     */
    private static final int REQUEST_CODE_CAMERA_MICROPHONE = 1;
    private static final int REQUEST_CODE_CAMERA = REQUEST_CODE_CAMERA_MICROPHONE + 1;
    private static final int REQUEST_CODE_MICROPHONE = REQUEST_CODE_CAMERA + 1;
    /**
     * Shares the value 1 with REQUEST_CODE_CAMERA_MICROPHONE, but it arrives through
     * onActivityResult rather than onRequestPermissionsResult.
     */
    private static final int REQUEST_APP_SETTINGS = REQUEST_CODE_CAMERA_MICROPHONE;

    /**
     * Set once the settings screen returns or a permission dialog answers; while either flag is
     * true, onResume no longer finishes the activity on its own.
     */
    private boolean mActivityResultCalled = false;
    private boolean mOnRequestPermissionsResultCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_permissions);
        findViewById(R.id.grant_perms_exit_btn).setOnClickListener(v -> {
            if (!PermissionsUtil.checkCameraMicrophonePermissions(GrantPermissionsActivity.this)) {
                // permissions still missing: close the whole task.
                finishAffinity();
            } else {
                // With permissions granted, a false flag closes the task, while true finishes only
                // this activity with a fade.
                boolean firstLaunch = SharedPrefsUtil.Companion.readSharedSetting(getBaseContext(), "pref_firstLauch", false);
                if (!firstLaunch) {
                    finishAffinity();
                } else {
                    finish(true);
                }
            }
        });

        // Re-runs the request flow; requestPermissions asks only for what is missing and does
        // nothing when both permissions are granted.
        findViewById(R.id.grant_perms_settings_btn).setOnClickListener(v -> requestPermissions());

        TextView text = findViewById(R.id.explanation_text);
        // Inserts the app's own label into the explanation string.
        text.setText(getString(R.string.grant_perms_explanation, getString(this.getApplicationInfo().labelRes)));

        // Stores true under the same key that the exit button reads.
        SharedPrefsUtil.Companion.saveSharedSetting(this, "pref_firstLauch", true);
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        // A zero id means there is no custom main style; otherwise the style is layered over the
        // base theme with force set to true, so its attributes win.
        if (ThemeManager.getInstance().getMainStyleResourceId(this) != 0) {
            theme.applyStyle(ThemeManager.getInstance().getMainStyleResourceId(this), true);
        }
        return theme;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Auto-login profiles do not wait for the button and ask on each resume; when both
        // permissions are already granted, requestPermissions does nothing and the check below
        // finishes instead.
        boolean autoLogin = DeviceProfileFactory.getInstance().getDeviceProfile().isAutoLogin();
        if (autoLogin) {
            // if autologin, we need to ask immediately.
            requestPermissions();
        }

        // don't finish in case the system calls back first without interacting with the user.
        if (!mActivityResultCalled && !mOnRequestPermissionsResultCalled && PermissionsUtil.checkCameraMicrophonePermissions(this)) {
            // No animation, since the user made no decision here; for example, resuming with both
            // permissions already granted closes this screen at once.
            finish(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the app settings screen, the toast reports the current grant state; granted
        // finishes after 1000 ms so the toast can be read, and denied keeps the activity open.
        if (requestCode == REQUEST_APP_SETTINGS) {
            mActivityResultCalled = true;
            if (PermissionsUtil.checkCameraMicrophonePermissions(this)) {
                Toast.makeText(GrantPermissionsActivity.this, R.string.toastPermsGranted, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> finish(true), 1000);
            } else {
                Toast.makeText(GrantPermissionsActivity.this, R.string.toastPermsNotGranted, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the exit button: without both permissions the whole task closes, otherwise only
        // this screen fades out.
        if (!PermissionsUtil.checkCameraMicrophonePermissions(this)) {
            // permissions still missing: close the whole task.
            finishAffinity();
        } else {
            finish(true);
        }
    }

    // Callback received when a permissions request has been completed.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Marks that the system answered, which stops onResume from finishing silently when the
        // activity resumes after the permission dialog.
        mOnRequestPermissionsResultCalled = true;

        if (requestCode == REQUEST_CODE_CAMERA_MICROPHONE) {
            // verifyPermissions checks the returned grant array for the combined request of both
            // permissions.
            if (PermissionsUtil.verifyPermissions(grantResults)) {
                // Camera + Microphone permission has been granted
                Toast.makeText(GrantPermissionsActivity.this, R.string.toastThanks, Toast.LENGTH_SHORT).show();
                // delay to allow user to read
                new Handler().postDelayed(() -> finish(true), 1000);
            } else {
                // After a denial, false for both permissions means the system dialog will not
                // appear again, so the user is sent to app settings; true for either shows the
                // rationale dialog, whose OK button asks again.
                boolean displayAlert = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
                if (!displayAlert) {
                    Toast.makeText(GrantPermissionsActivity.this, R.string.toastPermsNotGranted, Toast.LENGTH_SHORT).show();
                    startSettingsActivity();
                } else {
                    showRationaleAlertDialog();
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            // The single-permission branches re-check the actual state instead of grantResults,
            // then take the same success, settings or rationale steps as above.
            if (PermissionsUtil.checkCameraPermission(this)) {
                Toast.makeText(GrantPermissionsActivity.this, R.string.toastThanks, Toast.LENGTH_SHORT).show();
                // delay to allow user to read
                new Handler().postDelayed(() -> finish(true), 1000);
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(GrantPermissionsActivity.this, R.string.toastPermsNotGranted, Toast.LENGTH_SHORT).show();
                    startSettingsActivity();
                } else {
                    showRationaleAlertDialog();
                }
            }
        } else if (requestCode == REQUEST_CODE_MICROPHONE) {
            if (PermissionsUtil.checkMicrophonePermission(this)) {
                Toast.makeText(GrantPermissionsActivity.this, R.string.toastThanks, Toast.LENGTH_SHORT).show();
                // delay to allow user to read
                new Handler().postDelayed(() -> finish(true), 1000);
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(GrantPermissionsActivity.this, R.string.toastPermsNotGranted, Toast.LENGTH_SHORT).show();
                    startSettingsActivity();
                } else {
                    showRationaleAlertDialog();
                }
            }
        }
    }
    /**
     * Requests permissions necessary to use camera and record audio.
     */
    private void requestPermissions() {
        // Chooses the request from what is already held: with neither held both are asked with
        // code 1, with only the microphone held the camera with code 2, and with only the camera
        // held the microphone with code 3; with both held no branch matches and nothing is
        // requested.
        if (!PermissionsUtil.checkCameraPermission(this) && !PermissionsUtil.checkMicrophonePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_CAMERA_MICROPHONE);
        } else if (!PermissionsUtil.checkCameraPermission(this) && PermissionsUtil.checkMicrophonePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        } else if (PermissionsUtil.checkCameraPermission(this) && !PermissionsUtil.checkMicrophonePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_MICROPHONE);
        }
    }

    private void showRationaleAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.permsExplanationAlertTitle);
        // Not cancelable, so the only way out is OK, which re-runs requestPermissions.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.permsExplanationAlertMessage, getString(this.getApplicationInfo().labelRes)));
        dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> requestPermissions());
        dialog.create().show();
    }

    /**
     * Overloads Activity.finish; overridePendingTransition is called right after finishing, and
     * passing 0, 0 disables the exit animation.
     */
    private void finish(boolean withAnimation) {
        super.finish();
        if (withAnimation) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    private void startSettingsActivity() {
        // Opens this package's system details page; the result comes back to onActivityResult
        // under REQUEST_APP_SETTINGS, where the grant state is checked again.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }
}
