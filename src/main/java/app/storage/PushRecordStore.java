/*
 * Tracks pushes as a plain JSON list under "pushRecords" in the default SharedPreferences, plus
 * one current push held only in memory. init must run before any storage access, and the list is
 * loaded lazily on first use. setCurrentPush appends each non-null push to the stored list.
 * uploadFailedPushes asks a server for failed push messages for the given profiles.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.data.PushData;
import com.miterio.idexpert.model.util.JsonRequestTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 推送记录存储
 * 
 * 管理当前待处理的推送记录（currentPush）和推送列表。
 */
public class PushRecordStore {

    private static PushRecordStore instance;

    private SharedPreferences prefs;

    private List<PushData> records;

    private PushData currentPush;

    private PushRecordStore() {

    }

    public static synchronized PushRecordStore getInstance() {
        if(instance==null) {
            instance = new PushRecordStore();
        }
        return instance;
    }

    private void loadRecords() {
        String json = prefs.getString("pushRecords", null);
        if (json == null) {
            records = new ArrayList<>();
        }
        else {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<PushData>>() {
            }.getType();
            records = gson.fromJson(json, type);
        }
    }

    private void saveRecords() {
        if (records == null) {
            loadRecords();
        }
        String json = new Gson().toJson(records);
        prefs.edit().putString("pushRecords", json).apply();
    }

    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCurrentPush(PushData push) {
        if (push != null) {
            addPush(push);
        }
        // Passing null clears the current push without touching the stored list; non-null pushes
        // are appended with no duplicate check.
        currentPush = push;
    }

    public void removePush(PushData push) {
        if (records == null) {
            loadRecords();
        }
        for (int i=0;i<records.size();i++) {
            PushData r = records.get(i);
            // Only the first record with the same serial number and pgId is removed, and the list
            // is saved even when nothing matched.
            if (push.getSn().equals(r.getSn()) && push.getPgId().equals(r.getPgId())) {
                records.remove(i);
                break;
            }
        }
        saveRecords();
    }

    public void uploadFailedPushes(PushData data, List<Profile> profiles, JsonRequestTask.SuccessCallback callback) {
        String url = data.getUrl();
        // The request time is in milliseconds and is sent in seconds; for example, 123456789
        // becomes 123456.
        long from = data.getRequestTime() / 1000L;
        JSONArray snList = new JSONArray();
        for (Profile profile : profiles) {
            snList.put(profile.getSn());
        }
        // snList is sent as the JSON array text of the serial numbers, for example ["A","B"].
        String params = "operation=dump_fail_push_msg" + "&snList=" + snList + "&from=" + from;
        // With no URL, no request is made and the callback is never handed on.
        if (url != null && url.length()>0) {
            JsonRequestTask task = new JsonRequestTask(url,params,"code","message",callback);
            task.execute();
        }
    }

    /** 获取所有推送记录 */
    public List<PushData> getPushes() {
        if (this.records == null) {
            loadRecords();
        }
        return this.records;
    }

    private void addPush(PushData p) {
        if (records == null) {
            loadRecords();
        }
        // The whole list is rewritten on every add.
        records.add(p);
        saveRecords();
    }

    public PushData getCurrentPush() {
        return this.currentPush;
    }
}
