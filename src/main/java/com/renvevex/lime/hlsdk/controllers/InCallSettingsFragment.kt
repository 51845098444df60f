/*
 * Shows in-call preferences from an XML resource inside a custom layout that has a close button.
 * Changes to two preferences call into the hosting activity and the video manager. onCreateView
 * wraps the list built by PreferenceFragmentCompat into the layout's settings frame. Closing
 * removes the fragment and hides the button's parent view.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

class InCallSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.in_call_preferences, rootKey)
        val debugDisplayToggle = findPreference<Preference>("video_stats")
        // The cast requires the host to be InCallActivity. Returning true lets the preference
        // library store the new value.
        debugDisplayToggle?.setOnPreferenceChangeListener { _, _ ->
            (activity as InCallActivity).toggleDebugDisplay()
            true
        }

        val videoResolution = findPreference<Preference>("publish_resolution")
        videoResolution?.setOnPreferenceChangeListener { _, _ ->
            HLGssVideoManager.getInstance().videoStreamService?.updatePublishResolution()
            true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val settingsRootView = inflater.inflate(R.layout.fragment_in_call_settings, container, false)
        settingsRootView.findViewById<AppCompatButton>(R.id.close_settings)
                .setOnClickListener {
                    parentFragmentManager
                            .beginTransaction()
                            .remove(this)
                            .commit()

                    (it.parent as? View)?.visibility = View.GONE
                }
        // super.onCreateView builds the preference list. It is nested inside the settings frame
        // instead of being returned directly.
        settingsRootView.findViewById<ViewGroup>(R.id.settings_frame_layout).addView(super.onCreateView(inflater, container, savedInstanceState))
        return settingsRootView
    }
}
