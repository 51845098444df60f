/*
 * Gives typed access to one private SharedPreferences file and defines the key names the app
 * stores there. Each save overload writes a single value with apply, which updates memory at once
 * and writes to disk asynchronously. Read overloads return the supplied default when the key is
 * missing. clearCredentials combines these writes and removals with ThemeManager calls to reset
 * login and branding state.
 */
package com.renvevex.lime.hlsdk.misc

import android.content.Context
import android.content.SharedPreferences

import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

class SharedPrefsUtil {
    companion object {
        const val PROPERTY_REG_ID = "registration_id"
        const val SHARED_PREFS_CURRENT_USER_ID = "pref_current_user_id"
        const val SHARED_PREFS_AUTOLOGIN = "pref_autologin"
        const val SHARED_PREFS_SAVEPASSWORD = "pref_savepass"
        const val SHARED_PREFS_FIRSTLAUNCH = "pref_firstLauch"
        const val SHOW_ENTERPRISE = "show_enterprise"
        const val SHARED_PREFS_USERNAME = "pref_username"
        const val SHARED_PREFS_PASSWORD = "pref_password"
        const val SHARED_PREFS_PUSH_ID = "pref_push_id"
        const val SHARED_PREFS_OAUTH_K_VALUE = "pref_oauth_k_value"
        const val SHARED_PREFS_ENTERPRISE_COLOR_CACHE = "pref_enterpriseColorCache"
        const val SHARED_PREFS_USERROLE = "pref_userRole"
        const val SHARED_PREFS_REFRESH_TOKEN = "pref_refreshToken"
        const val SHARED_PREFS_IN_ENTERPRISE = "pref_in_enterprise"
        const val SHARED_PREFS_USE_ONE_TIME_USE_LINK = "pref_use_one_time_use_link"
        const val SHARED_PREFS_HAS_SEEN_WELCOME_TUTORIAL_VERSION = "hl.has_seen_welcome_tutorial_version"
        const val SHARED_PREFS_BALLYHOO_HOST = "hl.ballyhoo_host"
        const val SHARED_PREFS_BALLYHOO_HOST_PORT = "hl.ballyhoo_host_port"
        const val SHARED_PREFS_BRANDING_ENTERPRISE_COLOR = "branding_enterprise_color"
        const val SHARED_PREFS_BRANDING_PRODUCT_NAME = "branding_product_name"

        /**
         * Every method opens this same file, so all keys share one namespace. Renaming it would
         * leave previously stored values unreachable.
         */
        const val SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY"

        /**
         * Passing null as settingValue to putString removes the key rather than storing a null
         * string.
         */
        fun saveSharedSetting(ctx: Context, settingName: String?, settingValue: String?) {
            val sharedPref: SharedPreferences =
                    ctx.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            // Because apply updates the in-memory map immediately, a read right after this call
            // already sees the new value even before the disk write finishes.
            val editor = sharedPref.edit()
            editor.putString(settingName, settingValue)
            editor.apply()
        }

        fun saveSharedSetting(ctx: Context, settingName: String?, settingValue: Boolean) {
            val sharedPref: SharedPreferences =
                    ctx.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putBoolean(settingName, settingValue)
            editor.apply()
        }

        /**
         * This overload stores the welcome tutorial version.
         */
        fun saveSharedSetting(ctx: Context, settingName: String?, settingValue: Int) {
            val sharedPref: SharedPreferences =
                    ctx.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putInt(settingName, settingValue)
            editor.apply()
        }

        /**
         * Removing a key that is not present leaves the file unchanged.
         */
        fun wipeSharedSetting(ctx: Context, settingName: String?) {
            val sharedPref: SharedPreferences =
                    ctx.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.remove(settingName)
            editor.apply()
        }

        fun readSharedSetting(
                ctx: Context,
                settingName: String?,
                defaultValue: Boolean
        ): Boolean {
            val sharedPref: SharedPreferences =
                    ctx.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            // getBoolean throws ClassCastException when the key holds another type, for example
            // the string "true". The entry is then removed so later reads fall back cleanly.
            return try {
                sharedPref.getBoolean(settingName, defaultValue)
            } catch (e: ClassCastException) {
                // stored value has a different type: wipe it and return the default
                wipeSharedSetting(ctx, settingName)
                defaultValue
            }
        }

        fun readSharedSetting(
                ctx: Context,
                settingName: String?,
                defaultValue: String?
        ): String? {
            val sharedPref: SharedPreferences =
                    ctx.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            // With a null default, a missing key returns null.
            return sharedPref.getString(settingName, defaultValue)
        }

        fun readSharedSetting(ctx: Context, settingName: String?, defaultValue: Int): Int {
            val sharedPref: SharedPreferences =
                    ctx.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            // Callers passing 0 treat a missing key as "never stored".
            return sharedPref.getInt(settingName, defaultValue)
        }

        /**
         * Clears stored credentials
         * */
        fun clearCredentials(context: Context) {
            // Autologin is stored as false instead of removed, so a later read with a default of
            // true still gets false.
            val clearPref = java.lang.Boolean.FALSE
            saveSharedSetting(context, SHARED_PREFS_AUTOLOGIN, clearPref)
            // Each wipe opens its own editor and applies separately, so the keys are cleared one
            // at a time rather than in a single commit.
            wipeSharedSetting(context, SHARED_PREFS_CURRENT_USER_ID)
            wipeSharedSetting(context, SHARED_PREFS_USERROLE)
            wipeSharedSetting(context, SHARED_PREFS_IN_ENTERPRISE)
            wipeSharedSetting(context, SHARED_PREFS_FIRSTLAUNCH)
            wipeSharedSetting(context, SHARED_PREFS_ENTERPRISE_COLOR_CACHE)
            wipeSharedSetting(context, PROPERTY_REG_ID)
            ThemeManager.getInstance().setMainColor(context, null, false)
            ThemeManager.getInstance().setAppName(context, null)
            wipeSharedSetting(context, SHARED_PREFS_REFRESH_TOKEN)
        }
    }
}
