/*
 * Stand-in for Firebase Cloud Messaging, which cannot run here: there is no Google project and no
 * push server. It hands out a token id of its own instead of one issued by Firebase.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token;

    /** When a test sets it, getToken fails with it, as Firebase does when its service is unavailable. */
    public static Exception unavailable;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The token is a random UUID made on the first call after install and kept in the default
     * SharedPreferences, so it stays the same across starts. No Context is passed in (as with the
     * real API), so the application is taken from ActivityThread.
     */
    public synchronized Task<String> getToken() {
        if (unavailable != null) {
            return Tasks.forException(unavailable);
        }
        if (token == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityThread.currentApplication());
            token = prefs.getString("stub_fcm_token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("stub_fcm_token", token).apply();
            }
        }
        return Tasks.forResult(token);
    }
}
