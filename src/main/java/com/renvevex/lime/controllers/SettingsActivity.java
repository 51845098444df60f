package com.renvevex.lime.controllers;

import android.os.Bundle;

import com.renvevex.lime.R;
import com.renvevex.lime.fragments.HLSettingsFragment;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;

/**
 * The app's settings (xml/preferences, shown by HLSettingsFragment) under an action bar whose up
 * arrow closes the screen.
 */
public class SettingsActivity extends ClientActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new HLSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
    }
}
