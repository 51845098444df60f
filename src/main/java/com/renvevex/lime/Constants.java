/*
 * Holds shared constant values with no behavior of their own: notification ids, action strings,
 * preference keys, field names, call time-outs, request codes and a tutorial version number.
 */
package com.renvevex.lime;

/**
 * Class for misc Constants used across the project
 */
public class Constants {

    /**
     * Notification ids are plain ints, and the ones below run from 1 to 6 with no repeats.
     */
    public static final int NOTIFICATION_ID = -1;
    public static final int CONTACT_REQUEST_NOTIFICATION_ID = 1;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 2;
    public static final int MISSING_PERMS_NOTIFICATION_ID = 3;
    public static final int IN_CALL_NOTIFICATION_ID = 4;
    public static final int AUDIO_FOCUS_NOTIFICATION_ID = 5;
    public static final int INVALID_PROTOCOL_NOTIFICATION_ID = 6;
    /**
     * These two are string action names rather than int ids, each prefixed with the package name.
     */
    public static final String REQUEST_AUDIO_NOTIFICATION_ID = "com.renvevex.lime.REQUEST_AUDIO";
    public static final String HANGUP_NOTIFICATION_ID = "com.renvevex.lime.HANGUP";

    public static final String ACCOUNT_REFRESH_NOTIFICATION_ID = "net.torvator.diversey.ACCOUNT_REFRESH_ALARM";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String MOVE_TO_ACTIVITY_KEY = "MOVE_TO_ACTIVITY";
    /**
     * Value paired with the MOVE_TO_ACTIVITY key above.
     */
    public static final int MOVE_TO_ACTIVITY_CONTACT_REQUEST = 1;

    public static final String SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY";
    public static final String PROPERTY_APP_VERSION = "appVersion";


    public static final String PERMS_GRANTED_KEY = "perms_granted";

    public static final String NAME = "name";
    public static final String IMG_URL = "imgUrl";
    public static final String USERNAME = "username";
    public static final String FAILURE = "FAILURE";

    /**
     * Both time-outs share one unit, and the incoming one is 1.5 times the outgoing one (60000 vs
     * 40000).
     */
    public static final int INCOMING_CALL_TIME_OUT = 60000;
    public static final int OUTGOING_CALL_TIME_OUT = 40000;


    /**
     * The request codes below are distinct from each other (0 to 8, then 100, 101, 200 and 300),
     * so a new code should avoid these values to keep results apart.
     */
    public static final int REQUEST_CODE_STORAGE_IMAGE = 0;
    public static final int REQUEST_CODE_STORAGE_PDF = 1;
    public static final int REQUEST_CODE_STORAGE_SCREEN_CAPTURE = 2;
    public static final int CAMERA_PIC_REQUEST = 3;
    public static final int REQUEST_CODE_CAMERA_AND_STORAGE = 4;
    public static final int REQUEST_CODE_READ_CONTACTS = 5;
    public static final int REQUEST_CODE_INVITE_THIRD_CALLER = 7;
    public static final int REQUEST_CODE_DISCLAIMER= 8;
    public static final int CHOOSE_PHOTO_REQUEST_CODE = 100;
    public static final int CHOOSE_DOCUMENT_REQUEST_CODE = 101;
    public static final int TAKE_PHOTO_REQUEST_CODE = 200;
    public static final int TAKE_AND_STORE_PHOTO_REQUEST_CODE = 300;

    public static final int WELCOME_TUTORIAL_VERSION = 1;
}
