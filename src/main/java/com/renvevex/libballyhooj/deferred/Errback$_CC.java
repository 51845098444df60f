/*
 * The Object overload casts to Throwable and calls onFail; the Throwable overload does nothing.
 */
package com.renvevex.libballyhooj.deferred;

public final class Errback$_CC {
    public static void $default$onFail(Errback _this, Object rejection) {
        _this.onFail((Throwable) rejection);
    }

    public static void $default$onFail(Errback _this, Throwable rejection) {
    }
}
