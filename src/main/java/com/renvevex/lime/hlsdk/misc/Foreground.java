package com.renvevex.lime.hlsdk.misc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Tells whether the app has a started activity, and which activity was resumed last. Installed
 * once from Application.onCreate with init(). A configuration change (rotation) stops and starts
 * the activity again but does not count as going to the background.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();

        /**
         * True for a one-shot listener, which is removed after its first onBecameForeground.
         */
        default boolean shouldAutoRemove() {
            return false;
        }
    }

    private static Foreground sInstance;

    private final Application mApplication;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mStarted = 0;
    private boolean mForeground = false;
    private boolean mChangingConfigurations = false;
    private WeakReference<Activity> mCurrent = new WeakReference<>(null);

    private Foreground(Application application) {
        mApplication = application;
    }

    /**
     * Registers the lifecycle callbacks on the first call; later calls return the same instance.
     */
    public static synchronized Foreground init(Application application) {
        if (sInstance == null) {
            sInstance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    /**
     * Throws IllegalStateException before init().
     */
    public static synchronized Foreground get() {
        if (sInstance == null) {
            throw new IllegalStateException("Foreground is not initialised, call init() first");
        }
        return sInstance;
    }

    public boolean isForeground() {
        return mForeground;
    }

    /**
     * The activity resumed last, or null once it is destroyed.
     */
    public Activity getCurrent() {
        return mCurrent.get();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * The application context, for helpers of this package that are called without one.
     */
    Context getContext() {
        return mApplication;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
        if (mStarted == 1 && !mChangingConfigurations && !mForeground) {
            mForeground = true;
            Timber.d("became foreground");
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
                if (listener.shouldAutoRemove()) {
                    mListeners.remove(listener);
                }
            }
        }
        mChangingConfigurations = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStarted--;
        mChangingConfigurations = activity.isChangingConfigurations();
        if (mStarted == 0 && !mChangingConfigurations && mForeground) {
            mForeground = false;
            Timber.d("became background");
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrent = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mCurrent.get() == activity) {
            mCurrent = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
