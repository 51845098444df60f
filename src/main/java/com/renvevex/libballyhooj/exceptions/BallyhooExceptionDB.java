/*
 * Maps numeric error codes from faults to their enum constants and user-facing string resources.
 * lookupEnum scans the constants in declaration order and falls back to GENERIC_EXCEPTION. Every
 * helper that takes a Throwable goes through getErrorCode. getErrorCode yields -1 for anything
 * that isn't a BallyhooException, and no constant has that code. So for any other throwable, each
 * is* check is false and getDescription gives the generic string.
 */
package com.renvevex.libballyhooj.exceptions;

import com.renvevex.libballyhooj.R;

/**
 * The Ballyhoo error codes a fault can carry, each with the string resource that describes it to
 * the user. An unknown code is treated as GENERIC_EXCEPTION.
 */
public enum BallyhooExceptionDB {
    BAD_REQUEST(400, R.string.ballyhoo_error_bad_request),
    AUTH_TOKEN_EXPIRED(401, R.string.ballyhoo_error_auth_token_expired),
    PERMISSION_DENIED(403, R.string.ballyhoo_error_permission_denied),
    INVALID_STATE_CHANGE(409, R.string.ballyhoo_error_invalid_state_change),
    GENERIC_EXCEPTION(500, R.string.ballyhoo_error_generic),
    INVALID_PASSWORD(1001, R.string.ballyhoo_error_invalid_password),
    ACCOUNT_DEACTIVATED(1002, R.string.ballyhoo_error_account_deactivated),
    USER_NOT_REACHABLE(2001, R.string.ballyhoo_error_user_not_reachable),
    USER_NOT_AVAILABLE(2002, R.string.ballyhoo_error_user_not_available),
    CALL_BUSY(2003, R.string.ballyhoo_error_call_busy),
    LINK_CALL_ENDED(2004, R.string.ballyhoo_error_link_call_ended),
    INVALID_E164_NUMBER(3001, R.string.ballyhoo_error_invalid_e164_number),
    INVALID_MOBILE_NUMBER(3002, R.string.ballyhoo_error_invalid_mobile_number);

    /**
     * If two constants ever shared a code, lookupEnum would only ever return the one declared
     * first.
     */
    private final int mCode;
    private final int mDescription;

    BallyhooExceptionDB(int code, int description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Reads 2003 as CALL_BUSY; an unlisted code such as 404 gives GENERIC_EXCEPTION.
     */
    public static BallyhooExceptionDB lookupEnum(int code) {
        for (BallyhooExceptionDB e : values()) {
            if (e.mCode == code) {
                return e;
            }
        }
        return GENERIC_EXCEPTION;
    }

    /**
     * The string resource that describes the code.
     */
    public static int lookup(int code) {
        return lookupEnum(code).mDescription;
    }

    public static boolean isBallyhooException(Throwable t) {
        return t instanceof BallyhooException;
    }

    /**
     * The code of a BallyhooException, -1 for any other throwable.
     */
    public static int getErrorCode(Throwable t) {
        return isBallyhooException(t) ? ((BallyhooException) t).getErrorCode() : -1;
    }

    /**
     * Example: an IOException gives -1, which maps to GENERIC_EXCEPTION and so to
     * ballyhoo_error_generic.
     */
    public static int getDescription(Throwable t) {
        return lookup(getErrorCode(t));
    }

    /**
     * These checks compare only codes, so any BallyhooException built with 2001 matches, whether
     * or not it came from a fault.
     */
    public static boolean isUserNotReachableException(Throwable t) {
        return getErrorCode(t) == USER_NOT_REACHABLE.mCode;
    }

    public static boolean isUserNotAvailableException(Throwable t) {
        return getErrorCode(t) == USER_NOT_AVAILABLE.mCode;
    }

    public static boolean isInvalidPasswordException(Throwable t) {
        return getErrorCode(t) == INVALID_PASSWORD.mCode;
    }

    public static boolean isCallBusyException(Throwable t) {
        return getErrorCode(t) == CALL_BUSY.mCode;
    }

    public static boolean isPermissionDeniedException(Throwable t) {
        return getErrorCode(t) == PERMISSION_DENIED.mCode;
    }

    public static boolean isLinkCallEndedException(Throwable t) {
        return getErrorCode(t) == LINK_CALL_ENDED.mCode;
    }

    public static boolean isAuthTokenExpiredException(Throwable t) {
        return getErrorCode(t) == AUTH_TOKEN_EXPIRED.mCode;
    }

    public static boolean isAccountDeactivatedException(Throwable t) {
        return getErrorCode(t) == ACCOUNT_DEACTIVATED.mCode;
    }
}
