/*
 * Builds the About screen: onCreate inflates the layout, hides the disclaimer row unless the
 * current user's default enterprise enables it, and wires the disclaimer, terms and privacy rows
 * to an analytics event plus a screen or custom tab. It then fills the version row from the
 * package's own PackageInfo and the device rows from DeviceProfileFactory and DeviceInfo. The
 * screen closes itself when the client connection status turns to CONNECTING or when Up is
 * pressed.
 */
package com.renvevex.lime.controllers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.pm.PackageInfoCompat;

import com.torvator.camera.yearclass.DeviceInfo;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;

public class AboutActivity extends ClientActivity  {

    /**
     * Target of the privacy row's click listener, which opens it through Util.openCustomTab.
     */
    private final String PRIVACY_POLICY_URL = "https://vendor.example/legal/privacy";
    private final String TERMS_OF_SERVICE_URL = "https://vendor.example/legal/user-agreement";

    @Override
	public void onHLConnectionStatusChanged(HLConnectionStatus status) {
		// Only CONNECTING closes the screen; every other status leaves it open.
		if (status == HLConnectionStatus.CONNECTING) {
			finish();
		}
	}

    /**
     * Left empty, so a refreshed user does not re-evaluate the disclaimer visibility set once in
     * onCreate.
     */
    @Override
    public void onUserRefreshed(RefreshUserEvent refreshUserEvent) {

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setupBasicActionBar(R.string.ABOUT_STRING);

        TextView aboutVersion = (TextView) findViewById(R.id.about_version);
        TextView aboutDisclaimer = (TextView) findViewById(R.id.about_disclaimer);
        TextView termsOfService = (TextView) findViewById(R.id.about_terms);
        TextView privacyPolicy = (TextView) findViewById(R.id.about_privacy_policy);

        // getCurrentUser() is assumed non-null here; only the enterprise it returns is
        // null-checked.
        Enterprise enterprise = HLClient.getInstance().getCurrentUser().getDefaultEnterprise();
        // The disclaimer stays visible only when an enterprise exists and has the disclaimer
        // enabled; INVISIBLE rather than GONE keeps its space in the layout.
        if(enterprise != null){
            if(!enterprise.isDisclaimerEnabled()) {
                aboutDisclaimer.setVisibility(View.INVISIBLE);
            }
        }
        else{
            aboutDisclaimer.setVisibility(View.INVISIBLE);
        }

        // Each tap logs the event first, then opens the read-only disclaimer screen on top of this
        // one.
        aboutDisclaimer.setOnClickListener(v -> {
            VIPAnalytics.getInstance().sendGAEvent(this, "Disclaimer");
            Intent disclaimerIntent =
                    new Intent(this, DisclaimerActivityReadOnly.class);
            startActivity(disclaimerIntent);
        });

        termsOfService.setOnClickListener(v -> {
            VIPAnalytics.getInstance().sendGAEvent(this, "AboutTermsOfService");
            Util.openCustomTab(this, TERMS_OF_SERVICE_URL);
        });

        privacyPolicy.setOnClickListener(v -> {
            VIPAnalytics.getInstance().sendGAEvent(this, "AboutPrivacyPolicy");
            Util.openCustomTab(this, PRIVACY_POLICY_URL);
        });

        // Set version from PackageInfo
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The format string receives versionName and the long version code, which
            // PackageInfoCompat reads correctly on both old and new platform levels.
            aboutVersion.setText(getString(R.string.version_name, pInfo.versionName, PackageInfoCompat.getLongVersionCode(pInfo)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup throws, the row shows a fixed error string instead of staying
            // blank, and the trace goes to stderr.
            aboutVersion.setText(R.string.version_name_error);
            e.printStackTrace();
        }

        // Device information
        TextView videoProfile = (TextView) findViewById(R.id.video_profile);
        // Shows the name of the highest call profile that DeviceProfileFactory picked for this
        // device.
        videoProfile.setText(
                getString(R.string.video_profile,
                        DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile().getName()));

        TextView ramDetails = (TextView) findViewById(R.id.total_ram);
        ramDetails.setText(
                getString(R.string.total_ram, DeviceInfo.getTotalMemoryString(this)));

        TextView maxFreq = (TextView) findViewById(R.id.cpu_max_frequency);
        maxFreq.setText(getString(R.string.cpu_max_frequency, DeviceInfo.getCPUMaxFreqGHzString()));

        TextView cpuCores = (TextView) findViewById(R.id.number_of_cores);
        // String.valueOf turns the int core count into text for the format argument.
        cpuCores.setText(getString(R.string.number_of_cores, String.valueOf(DeviceInfo.getNumberOfCPUCores())));
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up simply finishes the activity instead of navigating to a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
