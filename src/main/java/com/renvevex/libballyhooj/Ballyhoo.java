/*
 * Holds shared client constants: version strings, and a header map that a static block fills once
 * from the library version and the Android device's build properties.
 */
package com.renvevex.libballyhooj;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Ballyhoo {
    public final static String VERSION = "1.0";

    /**
     * Public and still modifiable after loading, so any put made through it changes what every
     * reader sees.
     */
    public final static Map<String, String> CLIENT_HEADERS = new HashMap<>();

    static {
        CLIENT_HEADERS.put("Encoding", "deflate");
        CLIENT_HEADERS.put("User-Agent", "BALLYHOOJ/" + VERSION);
        CLIENT_HEADERS.put("X-Android-Version", Integer.toString(Build.VERSION.SDK_INT));
        CLIENT_HEADERS.put("X-Device-Info", Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL);
    }

    // The version of the protocol.
    final public static String PROTOCOL = "401";

    final public static String GSS_API_VERSION = "110";
    final public static String GALDR_API_VERSION = "421";
}
