/*
 * Keeps the device profile list and the selected profile in the default SharedPreferences as JSON,
 * encrypted through PrefsCipher.transformValue with a key held by MainActivity. init must run
 * first: it sets up the preferences and the cipher and makes sure a key exists. Readers such as
 * getProfiles, findProfileBySn and containsProfile reload the list from storage on each call.
 * removeProfile and updateProfile edit the list left by the last load and then write it back. The
 * selected profile is a separate stored copy, so changes to the list must be mirrored into it.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.model.data.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 设备档案存储
 * 
 * 存储所有设备档案（Profile），支持增删改查。
 * 选中的设备档案（SelectedProfile）被设为当前默认使用档案。
 */
public class ProfileStore {

    private static ProfileStore instance;

    private SharedPreferences prefs;

    private List<Profile> profiles;

    private PrefsCipher cipher = null;

    private ProfileStore() {

    }

    public static synchronized ProfileStore getInstance() {
        if(instance==null) {
            instance = new ProfileStore();
        }
        return instance;
    }

    /**
     * Reuses the key MainActivity already holds. Otherwise it loads the stored "ProfileKey" or, on
     * first run, creates a random UUID string and stores it, so data written in earlier runs stays
     * decryptable.
     */
    private synchronized void ensureProfileKey() {
        if (MainActivity.getProfileKey() == null) {
            if (prefs.getString("ProfileKey",null) == null) {
                String key = UUID.randomUUID().toString();
                MainActivity.setProfileKey(key);
                prefs.edit().putString("ProfileKey", key).apply();
            }
            else {
                MainActivity.setProfileKey(prefs.getString("ProfileKey",null));
            }
        }
    }

    private void resetProfiles() {
        profiles = new ArrayList<>();
    }

    private void loadProfiles() {
        //load profiles
        String raw = prefs.getString("ProfileList",null);

        //initialize if null
        if(raw == null) {
            resetProfiles();
            return;
        }

        ///decrypt profile
        String json = decrypt(raw);

        //parse profiles
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Profile>>(){}.getType();
        // If decryption fails, transformValue returns null and Gson then yields null, which leaves
        // profiles null.
        profiles = gson.fromJson(json,type);
    }

    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        cipher = new PrefsCipher(prefs);
        ensureProfileKey();
    }

    public int getProfileCount() {
        // Goes through getProfiles, so every count reads and decrypts the stored list again.
        return getProfiles().size();
    }

    public Profile getSelectedProfile() {
        // With no stored entry, the method returns null.
        String raw = prefs.getString("SelectedProfile", null);
        Profile profile = null;
        if (raw!=null) {
            String dec = decrypt(raw);
            profile = new Gson().fromJson(dec,Profile.class);
        }
        return profile;
    }

    /**
     * 根据序列号查找设备档案
     * @param SN 设备序列号
     * @return Profile 对象，找不到返回 null
     */
    public Profile findProfileBySn(String SN) {
        loadProfiles();
        for (int i=0;i<profiles.size();i++) {
            Profile profile = profiles.get(i);
            // SN must be non-null; profiles are matched by serial number and the first hit is
            // returned.
            if (SN.equals(profile.getSn())) {
                return profile;
            }
        }
        return null;
    }

    public synchronized void addProfile(Profile profile) {
        loadProfiles();
        // Covers a failed decrypt or parse, which leaves profiles null after loadProfiles.
        if(profiles == null) {
            resetProfiles();
        }
        profiles.add(profile);
        saveProfiles(profiles);
        // A newly added profile always becomes the selected one.
        saveSelectedProfile(profile);
    }

    /** 删除设备档案，若删除的是选中档案则自动切换到列表首个 */
    public synchronized void removeProfile(Profile profile) {
        //remove profile, resave
        for (int i=0;i<profiles.size();i++) {
            Profile p = profiles.get(i);
            // Profiles are matched by uuid; only the first match is removed and saved.
            if (profile.getUuid().equals(p.getUuid())) {
                profiles.remove(i);
                saveProfiles(profiles);
                break;
            }
        }
        // When the list is now empty, the selected entry is left as it is stored.
        if (profiles.size() <= 0) {
            //no profiles
            return;
        }
        if (getSelectedProfile().getUuid().equals(profile.getUuid())) {
            //remove selected profile, need to reset
            saveSelectedProfile(profiles.get(0));
        }
    }

    /** 更新设备档案内容 */
    public synchronized void updateProfile(Profile profile) {
        //replace profile, resave
        for (int i=0;i<profiles.size();i++) {
            Profile p = profiles.get(i);
            if (profile.getUuid().equals(p.getUuid())) {
                profiles.set(i,profile);
                saveProfiles(profiles);
                break;
            }
        }
        if (profiles.size() <= 0) {
            //no profiles
            return;
        }
        // The stored selected copy is refreshed only when it has the same uuid as the updated
        // profile.
        if (profile.getUuid().equals(getSelectedProfile().getUuid())) {
            //update selected profile, resave
            saveSelectedProfile(profile);
        }
    }

    public synchronized void saveSelectedProfile(Profile profile) {
        Gson gson = new Gson();
        String json = gson.toJson(profile);
        String encoded = encrypt(json);
        prefs.edit().putString("SelectedProfile", encoded).apply();
    }

    private synchronized void saveProfiles(List<Profile> profiles) {
        String json = new Gson().toJson(profiles);
        String encoded = encrypt(json);
        prefs.edit().putString("ProfileList",encoded).apply();
    }

    public boolean containsProfile(Profile profile) {
        loadProfiles();
        for(int i=0;i<profiles.size();i++) {
            // Uses Profile.equals, not the uuid match that removeProfile and updateProfile use.
            if(profile.equals(profiles.get(i))) {
                return true;
            }
        }
        return false;
    }

    private String encrypt(String input) {
        String key = MainActivity.getProfileKey();
        return cipher.transformValue(input,key,true);
    }

    private String decrypt(String input) {
        String key = MainActivity.getProfileKey();
        return cipher.transformValue(input,key,false);
    }

    public List<Profile> getProfiles() {
        loadProfiles();
        return profiles;
    }
}
