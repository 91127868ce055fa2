/*
 * Keeps the server's record of each profile's push ID in step with the device's Firebase Cloud
 * Messaging token. registerPushToken fetches the token and caches it in default shared
 * preferences. syncPushIds and createUploadRequest read that cached value, so the token must be
 * stored first. Requests are JsonRequestTask objects whose form parameters include the device's
 * last known location, captured once when the registrar is built, or 0/0 when there is none.
 */
package com.miterio.idexpert.model.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.miterio.idexpert.model.data.Profile;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.storage.ProfileStore;

import java.util.List;

import org.json.JSONObject;

public class PushRegistrar {
    private SharedPreferences prefs;
    private Location lastLocation;

    public PushRegistrar(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The context must be an Activity. This call may show the location-permission dialog, and
        // lastLocation stays null until permission is held.
        lastLocation = LocationHelper.getLastLocation((Activity) context);
    }

    public JsonRequestTask createUploadRequest(final Profile profile) {
        final String pushId = prefs.getString("PREF_PUSH_ID", null);
        return buildUploadRequest(profile, pushId);
    }

    /**
     * The returned task lets callers wait for the token. A failed fetch leaves the cached push ID
     * unchanged.
     */
    public Task<String> registerPushToken() {
        final Task<String> task = FirebaseMessaging.getInstance().getToken();
        task.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String pushId = task.getResult();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_PUSH_ID", pushId);
                editor.apply();
            }
        });
        return task;
    }

    /**
     * Uploads the cached push ID for every profile that holds a different one. Each profile is
     * updated and saved only when its own request succeeds. Nothing happens when there is no
     * cached push ID or no profile list.
     */
    public void syncPushIds(List<Profile> profiles) {
        String pushId = prefs.getString("PREF_PUSH_ID", null);

        if (pushId == null || pushId.length() == 0 || profiles == null) {
            return;
        }

        for (final Profile profile : profiles) {
            if (!profile.getPushId().equals(pushId)) {
                JsonRequestTask task = buildUploadRequest(profile, pushId);
                task.setCodeKey("returnCode");
                task.setMessageKey("msg");
                task.setSuccessCallback(new JsonRequestTask.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        profile.setPushId(pushId);
                        ProfileStore.getInstance().updateProfile(profile);
                    }
                });
                task.execute();
            }
        }
    }

    /**
     * Sends the profile's own stored push ID, not the cached one, to the profile's URL.
     */
    public JsonRequestTask buildCancelRequest(final Profile profile) {
        String url = profile.getUrl();
        String urlParams = "action=offlineCancelPushActivate&account="+profile.getAccount()+"&pushId="+profile.getPushId()+"&motpSn="+profile.getSn()+"&mobileType="+profile.getMobileType();

        if (lastLocation != null) {
            Double latitude = lastLocation.getLatitude();
            Double longitude = lastLocation.getLongitude();
            urlParams += "&lat="+latitude.toString()+"&lon="+longitude.toString();
        } else {
            urlParams += "&lat=0&lon=0";
        }

        return new JsonRequestTask(url, urlParams);
    }

    private JsonRequestTask buildUploadRequest(final Profile profile, String pushId) {
        String url = profile.getUrl();

        // A non-empty push-gateway URL is turned into the register endpoint by replacing
        // "PushGateway/PS" with "RegisterGateway/GatewayServlet"; otherwise the profile URL is
        // used.
        if (profile.getPgUrl() != null && profile.getPgUrl().length() > 0) {
            url = profile.getPgUrl().replace("PushGateway/PS", "RegisterGateway/GatewayServlet");
        }

        // String concatenation turns a null push ID into the literal text "null".
        String urlParams = "action=offlineUploadPushId&account="+profile.getAccount()+"&pushId="+pushId+"&motpSn="+profile.getSn()+"&mobileType="+profile.getMobileType()+"&deviceName="+profile.getDeviceInfo();

        if (lastLocation != null) {
            Double latitude = lastLocation.getLatitude();
            Double longitude = lastLocation.getLongitude();
            urlParams += "&lat="+latitude.toString()+"&lon="+longitude.toString();
        } else {
            urlParams += "&lat=0&lon=0";
        }

        return new JsonRequestTask(url, urlParams);
    }
}
