package com.renvevex.lime;

import android.content.Context;
import android.provider.Settings;

import androidx.multidex.MultiDexApplication;

import com.renvevex.lime.controllers.session.EndCallManager;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLSDKConfig;
import com.renvevex.lime.hlsdk.misc.Foreground;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class LimeApp extends MultiDexApplication {
    public static boolean showTutorial = true;

    private static Context mContext;


    @Override
    public void onCreate() {
        super.onCreate();


        // client initial setup
        HLClient.getInstance().setConfig(new HLSDKConfig(
                null,
                getString(R.string.fermata_host),
                "YOUR_FERMATA_API_KEY",
                getString(R.string.ballyhoo_host),
                getResources().getInteger(R.integer.ballyhoo_host_port),
                true));

        // getContext() returns null until this line has run.
        mContext = this;

        // This must run before the first EventBus.getDefault() call. Once a default instance
        // exists, installDefaultEventBus throws. The index added is the one in
        // com.renvevex.lime.hlsdk. Subscriber classes it does not list are scanned by reflection.
        EventBus.builder().addIndex(new com.renvevex.lime.hlsdk.HLEventBusIndex()).installDefaultEventBus();
        // Opens the after-call screen whenever a call finishes.
        EventBus.getDefault().register(new EndCallManager(this));

        Foreground.init(this);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * getContext() is null until onCreate has run, so calling this earlier throws
     * NullPointerException.
     */
    public static String getDeviceId_2() {
        return Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private static class MyDebugTree extends Timber.DebugTree {

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Puts the thread name in front of each message, e.g. "connected" logged on the main
            // thread becomes "[ main ] connected".
            super.log(priority, tag, String.format("[ %s ] %s", Thread.currentThread().getName(), message), t);
        }
    }
}
