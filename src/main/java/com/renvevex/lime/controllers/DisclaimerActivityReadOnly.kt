/*
 * Shows the enterprise name and disclaimer text with no accept or decline choice. The text is
 * loaded from saved state, else an intent bundle, else an HLClient fetch. setText fills the views,
 * hides the spinner and sets gotDisclaimer, which onSaveInstanceState checks before saving the
 * text. Both back and the action-bar home item finish the activity.
 */
package com.renvevex.lime.controllers

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.core.widget.ContentLoadingProgressBar

import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus

class DisclaimerActivityReadOnly : ClientActivity() {

    /**
     * Stays false until setText runs, so state saved during a pending fetch holds no text.
     */
    var gotDisclaimer = false // true once the disclaimer text has been set

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_disclaimer_readonly)
        // Sets up the action bar whose home item is handled in onOptionsItemSelected.
        setupBasicActionBar(R.string.DISCLAIMER)

        // Saved text takes priority, so a recreated activity does not fetch again.
        if (savedInstanceState?.get(ENTERPRISE_NAME_KEY) != null) {
            setText(savedInstanceState.getString(ENTERPRISE_NAME_KEY), savedInstanceState.getString(DISCLAIMER_TEXT_KEY))
        } else if (intent.getBundleExtra(DISCLAIMER_BUNDLE_KEY) != null) {
            val bundle = intent.getBundleExtra(DISCLAIMER_BUNDLE_KEY)
            if (bundle != null) {
                setText(bundle.getString(ENTERPRISE_NAME_KEY), bundle.getString(DISCLAIMER_TEXT_KEY))
            }
        } else {
            // The spinner is hidden by setText once the asynchronous fetch delivers the
            // disclaimer.
            findViewById<View>(R.id.progress_spinner).visibility = View.VISIBLE
            HLClient.getInstance().disclaimerGet().done { disclaimer ->
                setText(disclaimer.ENTERPRISE_NAME, disclaimer.DISCLAIMER_TEXT)
            }
        }
    }

    /**
     * Saves the disclaimer text so it survives the activity being recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        if (this.gotDisclaimer) {
            var tv = findViewById<View>(R.id.enterprise_name) as TextView
            outState.putCharSequence(ENTERPRISE_NAME_KEY, tv.text)
            tv = findViewById<View>(R.id.disclaimer_text) as TextView
            outState.putCharSequence(DISCLAIMER_TEXT_KEY, tv.text)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onUserRefreshed(event: RefreshUserEvent) {
        TODO("not implemented")
    }

    override fun onHLConnectionStatusChanged(status: HLConnectionStatus) {
        TODO("not implemented")
    }

    /**
     * Sets RESULT_CANCELED explicitly before finishing.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Finishes without setting an explicit result.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shared by all three load paths; only after this call does onSaveInstanceState persist the
     * text.
     */
    fun setText(enterpriseName: String?, disclaimer: String?) {
        (findViewById<View>(R.id.enterprise_name) as TextView).text = enterpriseName
        (findViewById<View>(R.id.disclaimer_text) as TextView).text = disclaimer

        findViewById<ContentLoadingProgressBar>(R.id.progress_spinner).hide()
        gotDisclaimer = true
    }

    /**
     * Keys for saved state and intent extras.
     */
    companion object {

        /**
         * Same string values as DisclaimerActivity's keys, so a bundle built with either set reads
         * the same here.
         */
        private const val ENTERPRISE_NAME_KEY = "enterprise_name"
        private const val DISCLAIMER_TEXT_KEY = "disclaimer_text"
        private const val DISCLAIMER_BUNDLE_KEY = "disclaimer_bundle"
    }

}
