/*
 * Builds the settings screen from the preferences XML resource and sends an analytics event each
 * time the "menu_hints" switch changes, naming whether it was turned on or off.
 */
package com.renvevex.lime.fragments;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.renvevex.lime.R;
import com.renvevex.lime.models.analytics.VIPAnalytics;

public class HLSettingsFragment extends PreferenceFragmentCompat
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences);

        final Preference hlMenuHints = findPreference("menu_hints");
        hlMenuHints.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is cast to boolean, so the "menu_hints" preference must hold a
                // Boolean.
                if((boolean)newValue == true)
                {
                    VIPAnalytics.getInstance().sendGAEvent(getContext(), "show_menu_hints_on_from_settings");
                }
                else
                {
                    VIPAnalytics.getInstance().sendGAEvent(getContext(), "show_menu_hints_off_from_settings");
                }
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }
}
