/*
 * Runs a five-slide onboarding flow on the AppIntro library, themed through ThemeManager, and
 * records in shared preferences that tutorial version 1 has been seen. Callers launch it through
 * startTutorialIfNeeded, which checks the LimeApp.showTutorial flag and the stored version first.
 * Both that launcher and onCreate clear the flag, so the tutorial is offered at most once per
 * process. The seen marker is written when the last page is selected, or when Done or finish ends
 * the intro. Skip only closes the activity, so skipping before the last page leaves the stored
 * version unchanged.
 */
package com.renvevex.lime.controllers.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.github.appintro.AppIntro
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

import timber.log.Timber

class AppIntroActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate so the AppIntro views inflate with it. A
        // resource id of zero means no custom style, and the manifest theme is kept.
        if (ThemeManager.getInstance().getMainStyleResourceId(this) != 0) {
            setTheme(ThemeManager.getInstance().getMainStyleResourceId(this))
        }
        super.onCreate(savedInstanceState)

        // LAST_PAGE assumes exactly these five slides, so adding or removing one means updating
        // that constant.
        addSlide(FirstCustomPageFragment())
        addSlide(SecondCustomPageFragment())
        addSlide(ThirdCustomPageFragment())
        addSlide(FourthCustomPageFragment())
        addSlide(FifthCustomPageFragment())

        // colorAccent is resolved from the theme with the ThemeManager style applied, and becomes
        // the selected-dot color. Unselected dots use primaryColor.
        val typedValue = TypedValue()
        theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true)
        setIndicatorColor(typedValue.data, ContextCompat.getColor(this, R.color.primaryColor))

        // Cleared here too, so launches that bypass startTutorialIfNeeded also stop it from being
        // offered again.
        LimeApp.showTutorial = false
    }

    /**
     * Every theme lookup, including the colorAccent resolve in onCreate, goes through here.
     * applyStyle with force=true overrides attributes already set on the base theme.
     */
    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        if (ThemeManager.getInstance().getMainStyleResourceId(this) != 0) {
            theme.applyStyle(ThemeManager.getInstance().getMainStyleResourceId(this), true)
        }
        return theme
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        Timber.d("andr-2171 onPageSelected: %s", position)
        // Reaching the final page counts as seen even if the user then leaves without pressing
        // Done.
        if (position == LAST_PAGE) {
            // mark as tutorial complete if we reach the last page
            setTutorialAsSeen(this)
        }
    }

    /**
     * Public wrapper that lets code holding this activity advance the pager.
     */
    fun nextSlide() {
        Timber.d("andr-2171 nextSlide")
        goToNextSlide()
    }

    override fun onIntroFinished() {
        super.onIntroFinished();
        Timber.d("andr-2171 onIntroFinished")
        completeIntro()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment);
        Timber.d("andr-2171 onSkipPressed")
        // Closes the activity without writing the seen marker.
        finish()
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment);
        Timber.d("andr-2171 onDonePressed")
        completeIntro()
    }

    /**
     * Done and finish both end here. The marker is written before finish so it is stored even as
     * the activity closes.
     */
    private fun completeIntro() {
        Timber.d("andr-2171 finished");
        setTutorialAsSeen(baseContext)
        finish()
    }

    companion object {
        // index (0-based) of the last page in the tutorial
        private const val LAST_PAGE = 4

        /**
         * Returns true only when it started the activity. Example: on first run no value is
         * stored, so the read gives 0; 0 < 1, so the flag is cleared and the tutorial launches.
         * After setTutorialAsSeen stores 1, the check 1 < 1 fails and the call returns false.
         */
        fun startTutorialIfNeeded(parentActivity: Activity): Boolean {
            if (!LimeApp.showTutorial) {
                return false
            }

            Timber.d("fwd - checking to see if we should show tutorial")

            // read previously seen version
            val lastSeenVersion = getLastSeenTutorialVersion(parentActivity.baseContext)
            Timber.d("fwd - last tutorial version was %s, current tutorial version is %s", lastSeenVersion, 1)

            if (lastSeenVersion < 1) {
                Timber.d("fwd - showing the tutorial")
                LimeApp.showTutorial = false
                parentActivity.startActivity(Intent(parentActivity, AppIntroActivity::class.java))
                return true
            } else {
                Timber.d("fwd - skipping tutorial, already seen this version")
                return false
            }
        }

        /**
         * A null context yields 0, the same value as "never seen".
         */
        private fun getLastSeenTutorialVersion(baseContext: Context?): Int {
            var lastVersion = 0
            if (baseContext != null) {
                lastVersion = SharedPrefsUtil.readSharedSetting(baseContext, SharedPrefsUtil.SHARED_PREFS_HAS_SEEN_WELCOME_TUTORIAL_VERSION, 0)
            }
            return lastVersion
        }

        /**
         * Stores 1, the value startTutorialIfNeeded compares against. With a null context the
         * write is silently skipped.
         */
        fun setTutorialAsSeen(baseContext: Context?) {
            Timber.d("fwd - setting tutorial %s as seen", 1.toString())
            if (baseContext != null) {
                SharedPrefsUtil.saveSharedSetting(baseContext, SharedPrefsUtil.SHARED_PREFS_HAS_SEEN_WELCOME_TUTORIAL_VERSION, 1)
            }
        }
    }
}
