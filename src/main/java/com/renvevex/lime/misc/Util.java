package com.renvevex.lime.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.lime.controllers.DisclaimerActivity;

import java.io.Serializable;
import java.util.Date;

/**
 * App helpers. The checks it shares with the SDK are the SDK's (com.renvevex.lime.hlsdk.misc.Util).
 */
public final class Util {

    private Util() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return com.renvevex.lime.hlsdk.misc.Util.isNetworkAvailable(context);
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        return com.renvevex.lime.hlsdk.misc.Util.isValidEmailAddress(emailAddress);
    }

    public static boolean userIdsAreEqual(Serializable id1, Serializable id2) {
        return com.renvevex.lime.hlsdk.misc.Util.userIdsAreEqual(id1, id2);
    }

    /**
     * Opens the url in a Chrome Custom Tab, or in the default browser when no browser supports
     * them.
     */
    public static void openCustomTab(Activity activity, String url) {
        new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
    }

    /**
     * The extras DisclaimerActivity reads from its "disclaimer_bundle".
     */
    public static Bundle getBundleFromDisclaimer(Disclaimer disclaimer) {
        Bundle bundle = new Bundle();
        bundle.putString(DisclaimerActivity.ENTERPRISE_NAME_KEY, disclaimer.ENTERPRISE_NAME);
        bundle.putString(DisclaimerActivity.DISCLAIMER_TEXT_KEY, disclaimer.DISCLAIMER_TEXT);
        return bundle;
    }

    /**
     * The time relative to now, as in lists of calls and comments: "5 minutes ago", "Yesterday",
     * "March 3".
     */
    public static String getFormattedStringFromDate(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The colour with its alpha replaced, 0 (transparent) to 255 (opaque).
     */
    public static int manipulateColorTransparency(Integer color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void _showAlertDialog(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
