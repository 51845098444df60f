package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for ARCore's ArCoreApk (com.google.ar:core, whose classes load a native library built
 * for Android and need the ARCore app, neither of which a host has). ARCore is there when the
 * device has the ARCore app (package com.google.ar.core) installed.
 */
public abstract class ArCoreApk {

    public enum Availability {
        UNKNOWN_CHECKING, UNKNOWN_ERROR, UNKNOWN_TIMED_OUT, UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED, SUPPORTED_APK_TOO_OLD, SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    static final String ARCORE_PACKAGE = "com.google.ar.core";

    private static final ArCoreApk INSTANCE = new ArCoreApk() { };

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    static boolean installed(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ARCORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Installed: supported; without the app this device is taken as one ARCore doesn't support. */
    public Availability checkAvailability(Context context) {
        return installed(context) ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }

    /** Nothing to install when the app is there; otherwise the install would be asked of the store. */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return installed(activity) ? InstallStatus.INSTALLED : InstallStatus.INSTALL_REQUESTED;
    }
}
