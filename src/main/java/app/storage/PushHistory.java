/*
 * Keeps the received push history as JSON under "RECORDS" in the default SharedPreferences,
 * encrypted with the profile key MainActivity holds. init loads the list once, and later methods
 * work on that in-memory list, reloading only when it is null. Every load and save sorts the
 * records newest first by receive time, so index 0 is the latest, and a save keeps only the first
 * 100. addRecord and importRecords skip records whose serial number and pgId pair is already
 * present, and they give each new record an id from a counter kept in the same preferences.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.model.data.PushData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史推送记录存储
 * 
 * 记录按接收时间倒序排列并加密保存，最多保留 100 条。
 */
public class PushHistory {

    private static PushHistory instance;

    private SharedPreferences prefs;

    private List<PushData> records;

    private PrefsCipher cipher = null;

    private PushHistory() {

    }

    private int nextRecordId() {
        // The counter starts from 0 and is never reset, not even by clearRecords, so ids keep
        // rising across runs; the first id is 1.
        int id = prefs.getInt("createRecordId",0) + 1;
        prefs.edit().putInt("createRecordId",id).apply();
        return id;
    }

    public static synchronized PushHistory getInstance() {
        if(instance==null) {
            instance = new PushHistory();
        }
        return instance;
    }

    private void trimRecords() {
        for(int i=records.size()-1;i>=0;i--) {
            // Walking from the end lets removals go ahead without shifting the indexes still to be
            // checked. Example: 103 newest-first records lose indexes 102, 101 and 100, which are
            // the three oldest.
            if (i>=100) {
                records.remove(i);
            }
        }
    }

    private void loadRecords() {
        String encrypted = prefs.getString("RECORDS", null);
        if (encrypted == null) {
            records = new ArrayList<>();
        }
        else {
            // Uses whatever key MainActivity holds at this moment.
            String json = cipher.transformValue(encrypted, MainActivity.getProfileKey(), false);
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<PushData>>() {
            }.getType();
            records = gson.fromJson(json, type);
            //sort
            Collections.sort(records, new Comparator<PushData>() {
                public int compare(PushData p1, PushData p2) {
                    if (p1.getReceiveTime() == p2.getReceiveTime()) {
                        return 0;
                    }
                    if (p1.getReceiveTime() > p2.getReceiveTime()) {
                        return 1;
                    }
                    else {
                        return -1;
                    }
                }
            });
            // The comparator sorts ascending by receive time, and reversing gives newest first.
            // Example: the times 5, 9, 7 sort to 5, 7, 9 and reverse to 9, 7, 5.
            Collections.reverse(records);
        }
    }

    private void saveRecords() {
        if (records == null) {
            // With no in-memory list, the stored one is reloaded (and sorted there) and then
            // written back.
            loadRecords();
        }
        else {
            Collections.sort(records, new Comparator<PushData>() {
                public int compare(PushData p1, PushData p2) {
                    if (p1.getReceiveTime() == p2.getReceiveTime()) {
                        return 0;
                    }
                    if (p1.getReceiveTime() > p2.getReceiveTime()) {
                        return 1;
                    }
                    else {
                        return -1;
                    }
                }
            });
            Collections.reverse(records);
        }
        if (records.size() > 100) {
            //trim
            trimRecords();
        }
        String json = new Gson().toJson(records);
        String encrypted = cipher.transformValue(json, MainActivity.getProfileKey(), true);
        prefs.edit().putString("RECORDS", encrypted).apply();
    }

    //region public-method

    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        cipher = new PrefsCipher(prefs);
        loadRecords();
    }

    public PushData findRecord(PushData push) {
        if (records == null) {
            loadRecords();
        }
        for (int i=0;i<records.size();i++) {
            PushData r = records.get(i);
            // A record matches only when both the serial number and the pgId are equal.
            if (push.getSn().equals(r.getSn()) && push.getPgId().equals(r.getPgId())) {
                return r;
            }
        }
        return null;
    }

    public List<PushData> getRecords() {
        if (this.records == null) {
            loadRecords();
        }
        return this.records;
    }

    public void updateRecord(PushData push) {
        for (int j=0;j<this.records.size();j++) {
            PushData r = this.records.get(j);
            // Matches on pgId alone, unlike findRecord, and saves nothing when no record matches.
            // The list must already be loaded.
            if (push.getPgId().equals(r.getPgId())) {
                records.set(j, push);
                saveRecords();
                return;
            }
        }
    }

    public void clearRecords() {
        // Removes the stored entry; records must be non-null here, and it is emptied so that later
        // reads do not bring the old records back.
        prefs.edit().remove("RECORDS").apply();
        if (records.size()!=0) {
            records.clear();
        }
    }

    public boolean containsRecord(PushData push) {
        if (records == null) {
            loadRecords();
        }
        for (int i=0;i<records.size();i++) {
            PushData r = records.get(i);
            if (push.getSn().equals(r.getSn()) && push.getPgId().equals(r.getPgId())) {
                return true;
            }
        }
        return false;
    }

    public void addRecord(PushData p) {
        if (records == null) {
            loadRecords();
        }
        if (!containsRecord(p)) {
            p.setId(nextRecordId());
            records.add(p);
            // Sets the "newRecord" flag when a new record arrives; this class never clears it.
            if (prefs.getBoolean("newRecord",false) == false) {
                prefs.edit().putBoolean("newRecord",true).apply();
            }
            saveRecords();
        }
    }

    public PushData getLatestRecord() {
        if (records == null) {
            loadRecords();
        }
        if (records.size()>0) {
            return records.get(0);
        }
        return null;
    }

    public void importRecords(JSONObject bkJson) {
        if (bkJson.has("Push_History") == false) {
            return;
        }
        try {
            JSONArray jArr = bkJson.getJSONArray("Push_History");
            if (jArr.length() == 0) {
                //no record
                return;
            }
            for (int i=0;i<jArr.length();i++) {
                // Each element goes through addRecord, so duplicates are skipped, each new record
                // gets a fresh id and each one triggers a full save. A JSONException stops the
                // loop, but records added before it stay stored.
                addRecord(new PushData(jArr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //endregion
}
