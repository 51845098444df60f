/*
 * Gathers app-wide constants in one class: the shared-preferences file key, request codes,
 * notification IDs and call timeouts. All are public static final, so callers read them without
 * creating an instance.
 */
package com.renvevex.lime.hlsdk;

public class Constants {

    /**
     * Name used to open the app's shared preferences file; every reader and writer of those
     * settings needs this same string to see the same data.
     */
    public static final String SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY";

    // Request Codes ==================================================================================================

    public static final int REQUEST_CODE_STORAGE_IMAGE = 0;
    public static final int REQUEST_CODE_STORAGE_PDF = 1;
    public static final int REQUEST_CODE_STORAGE_SCREEN_CAPTURE = 2;
    public static final int CAMERA_PIC_REQUEST = 3;
    public static final int REQUEST_CODE_CAMERA_AND_STORAGE = 4;
    public static final int REQUEST_CODE_READ_CONTACTS = 5;
    /**
     * Results are matched back to requests by comparing these codes, so each must stay distinct
     * within this group; 6 is not among them.
     */
    public static final int REQUEST_CODE_INVITE_THIRD_CALLER = 7;
    public static final int CHOOSE_PHOTO_REQUEST_CODE = 100;
    public static final int CHOOSE_DOCUMENT_REQUEST_CODE = 101;
    public static final int TAKE_PHOTO_REQUEST_CODE = 200;
    public static final int TAKE_AND_STORE_PHOTO_REQUEST_CODE = 300;

    // Notification IDs ===============================================================================================

    public static final int NOTIFICATION_ID = -1;
    /**
     * Unlike the int IDs around it, this ID is a string, so it cannot be passed where an int ID is
     * expected.
     */
    public static final String HANGUP_NOTIFICATION_ID = "com.renvevex.lime.HANGUP";
    public static final int CONTACT_REQUEST_NOTIFICATION_ID = 1;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 2;
    public static final int MISSING_PERMS_NOTIFICATION_ID = 3;
    public static final int IN_CALL_NOTIFICATION_ID = 4;
    public static final String REQUEST_AUDIO_NOTIFICATION_ID = "com.renvevex.lime.hlsdk.REQUEST_AUDIO";
    public static final int AUDIO_FOCUS_NOTIFICATION_ID = 5;
    public static final String ACCOUNT_REFRESH_NOTIFICATION_ID = "com.renvevex.lime.hlsdk.ACCOUNT_REFRESH_ALARM";
    public static final int INVALID_PROTOCOL_NOTIFICATION_ID = 6;

    // Timeouts =======================================================================================================

    public static final int INCOMING_CALL_TIME_OUT = 60000;     // 60 seconds
    public static final int OUTGOING_CALL_TIME_OUT = 40000;     // 40 seconds

}
