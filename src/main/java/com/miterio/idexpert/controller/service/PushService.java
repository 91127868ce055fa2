/*
 * Handles Firebase Cloud Messaging events for the app. Each incoming data message is parsed into a
 * PushData and stored as the current push in PushRecordStore. It is then delivered by broadcast
 * when MainActivity reports the app is in front or in picture-in-picture mode, or else by starting
 * PushSIActivity directly. A notification is posted for every message; its tap opens
 * PushSIActivity only when overlay permission is missing on Android 10 and above. Token refreshes
 * are parked in shared preferences by onNewToken and promoted to the active push ID at the end of
 * onMessageReceived, with numbered Crashlytics breadcrumbs tracing each step.
 */
package com.miterio.idexpert.controller.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.storage.PushRecordStore;

import com.miterio.idexpert.R;
import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.PushSIActivity;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.data.PushData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;

public class PushService extends FirebaseMessagingService {

    /**
     * Assigned on every message rather than in onCreate, so it only holds a value once
     * onMessageReceived has run.
     */
    private PushRecordStore pushStore;
    /**
     * Field initializer takes the shared Crashlytics instance when the service object is
     * constructed, before onCreate turns collection on.
     */
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public PushService() {
    }

    @Override
    public void onCreate() {

        super.onCreate();

        crashlytics.setCrashlyticsCollectionEnabled(true);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Null when no device ID has been saved yet; in that case no Crashlytics user ID is set.
        String deviceId = sharedPref.getString(Constants.PREF_DEVICE_ID,null);

        if (deviceId != null) {
            // Inserts a dash after the fifth character, so "ABCDEFGH" becomes "ABCDE-FGH"; the
            // stored ID must be at least five characters long.
            String crashDeviceId = deviceId.substring(0, 5) + "-" + deviceId.substring(5);
            crashlytics.setUserId(crashDeviceId);
        }

        crashlytics.log("PushService: Service is Created.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        crashlytics.log("PushService: Service is Destroyed.");
    }

    /**
     * A refreshed token waits under NEW_PUSH_ID until the next push moves it into PREF_PUSH_ID.
     */
    @Override
    public void onNewToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Constants.NEW_PUSH_ID, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The store is fetched and initialised with this service's context before setCurrentPush
        // uses it below.
        pushStore = PushRecordStore.getInstance();
        pushStore.init(this);

        crashlytics.log("PushService: 1.receive Push notification");

        // Both values come from the data payload; msg is JSON text that the PushData constructor
        // parses.
        String title = remoteMessage.getData().get(Constants.TITLE);
        String msg = remoteMessage.getData().get(Constants.MSG);

        // Read once and used both for the IN_APP extra and for choosing the delivery path below.
        boolean inApp = MainActivity.isInApp();

        //音量非静音模式，震动
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if(audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            // In the pattern the first value is a delay and the rest alternate on and off in
            // milliseconds: three 200 ms buzzes separated by 100 ms gaps. The -1 means the pattern
            // is not repeated.
            v.vibrate(new long[]{100, 200, 100, 200,100, 200}, -1);
        }

        crashlytics.log("PushService: 2.create push object");

        try {
            // If msg is not valid JSON, the exception is logged and setCurrentPush is skipped, but
            // delivery and the notification below still run.
            PushData pushData = new PushData(title,msg);
            // Marks this as a live FCM push; records rebuilt from JSON take isManual from their
            // payload instead.
            pushData.setManual(false);
            pushStore.setCurrentPush(pushData);
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics.log("PushService Exception: create push object failed");
            crashlytics.recordException(e);
        }

        crashlytics.log("PushService: 3.prepare to show");

        // Stays an empty intent unless the missing-overlay branch replaces it; it becomes the
        // notification's tap target.
        Intent intent = new Intent();
        // Carries the IN_APP extra whether it ends up broadcast or used to start the activity.
        Intent pushIntent = new Intent();
        pushIntent.putExtra(Constants.IN_APP, inApp);

        if (inApp) {
            //发送推播广播
            pushIntent.setAction(Constants.BROADCAST_PUSH);
            sendBroadcast(pushIntent);
            crashlytics.log("PushService: 4.Mode = Broadcast");
        } else if(MainActivity.isInPip()) {
            pushIntent.setAction(Constants.BROADCAST_PUSH);
            sendBroadcast(pushIntent);
            crashlytics.log("PushService: 4.Mode = Broadcast");
        } else {
            //启动PushSIActivity
            pushIntent.setClass(this, PushSIActivity.class);
            // NEW_TASK is required when starting an activity from a service context; CLEAR_TASK,
            // which needs NEW_TASK, clears any existing task for it first.
            pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            //SDK大于28版本，检查Overlay权限, 没权限，显示推播通知
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // Without overlay permission the activity is not started here; tapping the
                // notification opens it instead.
                if (!Settings.canDrawOverlays(this)) {
                    crashlytics.log("PushService: 4.Mode = notification");
                    intent = pushIntent;
                } else {
                    crashlytics.log("PushService: 4.Mode = show");
                    startActivity(pushIntent);
                }
            } else {
                crashlytics.log("PushService: 4.Mode = show");
                startActivity(pushIntent);
            }
        }

        // Request code 0 with FLAG_ONE_SHOT yields a PendingIntent that can be sent only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Constants.CHANNEL_ID);
        notificationBuilder.setContentTitle(getString(R.string.push_notification_title));
        notificationBuilder.setSmallIcon(R.drawable.idexpert_logo_lunch);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The notification ID is fixed at 0, so each new push replaces the previous notification
        // rather than stacking.
        notificationManager.notify(0, notificationBuilder.build());

        crashlytics.log("PushService: 5.receive Success");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //如果有新的PushId就用新的
        if(sharedPreferences.getString(Constants.NEW_PUSH_ID, null) != null) {
            String newPushId = sharedPreferences.getString(Constants.NEW_PUSH_ID, null);
            //更新真正的PushID
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.PREF_PUSH_ID, newPushId);
            editor.remove(Constants.NEW_PUSH_ID);
            editor.remove(Constants.NEED_UPDATE_PUSH_ID);
            editor.apply();
        }
    }
}
