/*
 * Holds the shared keys and codes used across the app: intent extras, activity request codes,
 * profile return codes, result and status labels, SharedPreferences keys, FCM payload field names
 * and the push broadcast action. Some constants share a value, such as MSG and MESSAGE, or
 * STATUS_CONFIRM and PUSH_CONFIRM, so either name matches the same text.
 */
package com.miterio.idexpert.model.data;

public class Constants {

    //intent key
    public static final String RETURN_CODE = "returnCode";
    public static final String PROFILE_LIST_IS_EMPTY = "profileListIsEmpty";
    public static final String NEW_RECORD = "newRecord";

    //request code
    final public int READ_PHONE_STATE_RESULT_CODE = 101;
    public static final int ACCESS_FINE_LOCATION = 102;
    public static final int RESULIT_CHECKED_ACTIVITY = 103;

    //profile return code
    public static final int NOW = -1;
    public static final int REGISTER = 0;
    public static final int SERVER_LIST = 1;
    public static final int VERIFY_PIN = 2;
    public static final int RECORD_ITEM = 3;
    public static final int URL_REGISTER = 4;
    public static final int SEND = -3;
    public static final int PREPARE_PUSH_KEY_FAILED = -4;
    public static final int UNKNOW_FAIL = -5;
    public static final int NOT_INTERNET = -6;
    public static final int DUPLICATE_PROFILE = -2;

    //result Text
    public static final String SEND_ERROR = "SEND_ERROR";
    public static final String SEND_SUCCESS = "SEND_SUCCESS";
    public static final String SEND_RESPONSE_NULL = "SEND_RESPONSE_NULL";
    public static final String FCM = "FCM Log";

    //push data status
    public static final String STATUS_CONFIRM = "confirm";
    public static final String STATUS_CANCEL = "cancel";
    public static final String STATUS_NOT_ARRIVED = "not arrived";
    public static final String STATUS_TIMEOUT = "timeout";

    // screenshot
    public static final String SCREENSHOT =  "SCREENSHOT";
    public static final String READ_DONE_PERMISSION =  "READ_DONE_PERMISSION";

    // Firebase Cloud Messaging
    public static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";
    public static final String PREF_PUSH_ID = "PREF_PUSH_ID";
    public static final String NEED_UPDATE_PUSH_ID = "NEED_UPDATE_PUSH_ID";
    public static final String NEW_PUSH_ID = "NEW_PUSH_ID";
    /**
     * TITLE and MSG are the data-payload keys PushService reads; the value under MSG is JSON text.
     */
    public static final String TITLE = "title";
    public static final String MSG = "msg";

    public static final String PUSH_MSG = "message";
    public static final String PUSH_RETURN_CODE = "code";
    public static final String PUSH_CONFIRM = "confirm";
    public static final String PUSH_CANCEL = "cancel";
    public static final String ACTION_PUSH = "ACTION_PUSH";
    public static final String ACTION_REGISTER = "ACTION_REGISTER";
    /**
     * Passed to NotificationCompat.Builder in PushService; on Android 8 and above a channel with
     * this ID must exist for the notification to show.
     */
    public static final String CHANNEL_ID = "IDExpert_Notification";

    // Push broadcast
    public static final String IN_APP = "inApp";
    public static final String MESSAGE = "msg";
    /**
     * Used as the intent action for the push broadcast.
     */
    public static final String BROADCAST_PUSH = "push";
}
