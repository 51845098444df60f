/*
 * Shows an enterprise name and disclaimer text, taken from saved state, else an intent bundle,
 * else an asynchronous HLClient fetch. Accepting or declining reports the choice to HLClient. When
 * a meet URL is present, the meeting-room call is used and the activity finishes with a result.
 * When declining erases the account, two confirmation dialogs tagged "decline_disclaimer" must
 * both be confirmed before decline() runs, with declineState recording which dialog is open.
 * Cancelling either dialog resets that state. State is saved only after setText has run, so
 * restore keys off whether the enterprise name is present.
 */
package com.renvevex.lime.controllers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.widget.ContentLoadingProgressBar

import com.renvevex.lime.R
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.LogoutEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Activity that displays the disclaimer.
 */
class DisclaimerActivity : ClientActivity(), HLDialogFragment.HLDialogListener {

    /**
     * Gates onSaveInstanceState, so nothing is saved until setText has filled the views.
     */
    private var gotDisclaimer: Boolean = false // true once the disclaimer text has been set
    /**
     * Restored from saved state or set from the fetched disclaimer; the intent-bundle path leaves
     * it false.
     */
    private var deleteUser: Boolean = false // true if declining the disclaimer erases the user's account
    private var meetUrl: String? = null // if non-null, means you're connecting to help space
    /**
     * Tells onDialogPositiveClick which confirmation step the open dialog belongs to.
     */
    var declineState = DeclineState.NOT_DECLINING

    /**
     * Saved by ordinal, so reordering these constants changes what restored integers mean.
     */
    enum class DeclineState {
        NOT_DECLINING,
        DECLINED_ONCE,
        DECLINED_TWICE
    }

    val isConnectingToHelpSpace: Boolean
        get() = meetUrl != null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_disclaimer)

        // A saved enterprise name means the activity was recreated after text had loaded, so saved
        // values win over the intent.
        if (savedInstanceState?.get(ENTERPRISE_NAME_KEY) != null) {
            if (savedInstanceState.get(MEET_URL_KEY) != null) {
                meetUrl = savedInstanceState.getString(MEET_URL_KEY)
            }
            deleteUser = savedInstanceState.getBoolean(DELETE_USER_KEY)
            // Ordinal lookup with 0 as default: a saved 2 restores DECLINED_TWICE, and a missing
            // value gives NOT_DECLINING.
            declineState = DeclineState.values()[savedInstanceState.getInt(DECLINE_STATE_KEY, 0)]
            setText(savedInstanceState.getString(ENTERPRISE_NAME_KEY), savedInstanceState.getString(DISCLAIMER_TEXT_KEY))
        } else if (intent.getBundleExtra(DISCLAIMER_BUNDLE_KEY) != null) {
            val bundle = intent.getBundleExtra(DISCLAIMER_BUNDLE_KEY)
            // The meet URL comes from the intent's top-level extras, not from the disclaimer
            // bundle.
            meetUrl = intent.getStringExtra(MEET_URL_KEY)
            setText(bundle!!.getString(ENTERPRISE_NAME_KEY), bundle.getString(DISCLAIMER_TEXT_KEY))
        } else {
            // The spinner stays visible until setText hides it when the fetch completes.
            findViewById<View>(R.id.progress_spinner).visibility = View.VISIBLE
            HLClient.getInstance().disclaimerGet().done { disclaimer ->
                deleteUser = disclaimer.DELETE_USER_UPON_DECLINE
                setText(disclaimer.ENTERPRISE_NAME, disclaimer.DISCLAIMER_TEXT)
            }
        }
    }

    /**
     * Saves the disclaimer state so it survives the activity being recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        if (this.gotDisclaimer) {
            var tv = findViewById<View>(R.id.enterprise_name) as TextView
            outState.putCharSequence(ENTERPRISE_NAME_KEY, tv.text)
            tv = findViewById<View>(R.id.disclaimer_text) as TextView
            outState.putCharSequence(DISCLAIMER_TEXT_KEY, tv.text)
            outState.putBoolean(DELETE_USER_KEY, deleteUser)
            outState.putInt(DECLINE_STATE_KEY, declineState.ordinal)
            // With no meet URL the key is omitted, so a restore leaves meetUrl null.
            if (this.isConnectingToHelpSpace) {
                outState.putString(MEET_URL_KEY, meetUrl)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun supportsAnonymousLogin(): Boolean {
        return true
    }

    override fun onUserRefreshed(event: RefreshUserEvent) {
        TODO("not implemented")
    }

    /**
     * Only CONNECTING is logged; every other status is ignored here.
     */
    override fun onHLConnectionStatusChanged(status: HLConnectionStatus) {
        if (status == HLConnectionStatus.CONNECTING) {
            Timber.d("re-establishing connection")
        }
    }

    /**
     * Outside help-space mode, backing out posts a logout before the default back handling.
     */
    override fun onBackPressed() {
        if (!this.isConnectingToHelpSpace) {
            EventBus.getDefault().post(LogoutEvent(false))
        }
        super.onBackPressed()
    }

    /**
     * Help-space mode rejects the meeting-room disclaimer and cancels. Account-erasing declines
     * open the first confirmation. Otherwise the decline happens at once.
     */
    fun onDecline(view: View?) {

        if (this.isConnectingToHelpSpace) {
            HLClient.getInstance().acceptMeetingRoomDisclaimer(meetUrl, false)
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else if (deleteUser) {
            // Set before showing, so the dialog's positive click routes to onSecondDecline.
            declineState = DeclineState.DECLINED_ONCE
            val fragment = HLDialogFragment.newAlertInstanceWithCancel(R.string.disclaimer_delete_user_title, R.string.disclaimer_delete_user_message_one,
                    R.string.erase_my_account)
            fragment.show(supportFragmentManager, "decline_disclaimer")
        } else {
            decline()
        }
    }

    /**
     * Second, differently worded confirmation; confirming it reaches decline() via DECLINED_TWICE.
     */
    fun onSecondDecline() {
        declineState = DeclineState.DECLINED_TWICE
        val fragment = HLDialogFragment.newAlertInstanceWithCancel(R.string.disclaimer_delete_user_title, R.string.disclaimer_delete_user_message_two,
                R.string.erase_my_account)
        fragment.show(supportFragmentManager, "decline_disclaimer")
    }

    /**
     * Reports the rejection and posts a logout but does not finish this activity itself.
     */
    fun decline() {
        HLClient.getInstance().acceptDisclaimer(false)
        EventBus.getDefault().post(LogoutEvent(false))
    }

    /**
     * Both paths finish the activity; in help-space mode the result carries the meet URL back to
     * the caller.
     */
    fun onAccept(view: View) {

        if (this.isConnectingToHelpSpace) {
            val resultIntent = Intent()
            resultIntent.putExtra(MEET_URL_KEY, meetUrl)
            setResult(Activity.RESULT_OK, resultIntent)
            HLClient.getInstance().acceptMeetingRoomDisclaimer(meetUrl, true)
        } else {
            HLClient.getInstance().acceptDisclaimer(true)
        }
        finish()
    }

    /**
     * The single completion point for all three load paths; marks the text as saveable.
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
         * Used both for saved state and for extras in the bundle under DISCLAIMER_BUNDLE_KEY.
         */
        const val ENTERPRISE_NAME_KEY = "enterprise_name"
        const val DISCLAIMER_TEXT_KEY = "disclaimer_text"
        const val MEET_URL_KEY = "meet_url"
        const val DELETE_USER_KEY = "delete_user"
        const val DECLINE_STATE_KEY = "decline_state"
        const val DISCLAIMER_BUNDLE_KEY = "disclaimer_bundle"
    }

    // HLDialogListener methods

    override fun onDialogPositiveClick(dialogFragment: HLDialogFragment?) {
        // Dialogs with other tags are ignored; a positive click while NOT_DECLINING is only
        // logged.
        if (dialogFragment?.tag == "decline_disclaimer") {
            when (declineState) {
                DeclineState.DECLINED_ONCE -> onSecondDecline()
                DeclineState.DECLINED_TWICE -> decline()
                else -> Timber.e("illegal state")
            }
        }
    }

    override fun onDialogNegativeClick(dialogFragment: HLDialogFragment?) {
        if (dialogFragment?.tag == "decline_disclaimer") {
            // Cancelling at either step resets, so the next decline starts again at the first
            // dialog.
            declineState = DeclineState.NOT_DECLINING
        }
    }

}
