/*
 * Turns enrollment data into a stored Profile. It decodes or decrypts the payload, parses the
 * profile, derives a per-device ID, computes the profile's push key and can confirm activation
 * with the server. Callers first load a profile through parseProfile, decryptAndActivate,
 * activateFromBase64 or activateFromSerial; activate, resumePending and confirmActivation then act
 * on the profile field left by that step. The device ID is derived once from ANDROID_ID and cached
 * in default shared preferences. Completion is reported by casting the context to
 * ActivationCallback, and the same context is handed to request tasks as a ResultListener.
 */
package com.miterio.idexpert.model.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import app.storage.PrefsCipher;
import app.storage.ProfileStore;

import com.miterio.idexpert.model.data.Profile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivator {
    /**
     * The constructing context must implement this interface, because notifyCallback casts to it
     * unchecked.
     */
    public interface ActivationCallback {
        void onComplete();
    }

    private Profile profile;
    private Context context;
    private SharedPreferences prefs;
    private ProfileStore profileStore;
    private String responseBody;
    private Location location = null;

    public ProfileActivator(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        profileStore = ProfileStore.getInstance();
        profileStore.init(context);
    }

    private void notifyCallback() {
        ((ActivationCallback)context).onComplete();
    }

    /**
     * Compares the checksum with the last 10 hex characters of the SHA-256 of the cached device
     * ID. parseProfile stores that ID earlier through getDeviceId.
     */
    private boolean matchesDeviceId(String checksum) {
        String id = prefs.getString("PREF_DEVICE_ID", null);
        String hexDigest = HexUtil.bytesToHex(DigestUtil.digest(id.getBytes(), 256));
        return hexDigest.substring(hexDigest.length()-10).equals(checksum);
    }

    /**
     * Handles a profile without a checksum. The profile is stored, with both push flags on, only
     * after the server request succeeds, and NO_ERROR is returned before the response arrives.
     * With shouldActivate false, nothing is stored and NOT_INTERNET is returned.
     */
    private ResultCode registerNewProfile(boolean shouldActivate) {
        if (profileStore.containsProfile(profile)) {
            return ResultCode.DUPLICATE_SN;
        }

        // With false, the profile's IK is hashed as it is, so only DEVICE_NIL or NO_ERROR can come
        // back.
        ResultCode code = setupPushKey(false);
        if (code != ResultCode.DEVICE_NIL && code != ResultCode.PUSH_ID_NIL) {
            if (shouldActivate) {
                JsonRequestTask task = new JsonRequestTask(profile.getUrl(), profile.getParams(location));
                task.setCodeKey("returnCode");
                task.setMessageKey("msg");
                task.setSuccessCallback(new JsonRequestTask.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        profile.setFullName(profile.getAccount());
                        profile.setEnablePush(true);
                        profile.setSandEnablePush(true);
                        profileStore.addProfile(profile);
                        notifyCallback();
                    }
                });
                task.setListener((ResultListener)context);
                task.execute();
            } else {
                return ResultCode.NOT_INTERNET;
            }
        }
        return code;
    }

    /**
     * URL-decodes the text, parses it as JSON into a Profile, and attaches the device ID and the
     * stored push ID. If the push ID is missing, PUSH_ID_NIL is returned, but the profile field
     * has already been replaced.
     */
    public ResultCode parseProfile(String url) {
        responseBody = urlDecode(url);

        try {
            profile = new Profile(new JSONObject(responseBody));
        } catch (JSONException e) {
            e.printStackTrace();
            return ResultCode.DECODE_JSON_FAILED;
        }

        if (profile.valueEmpty()) {
            return ResultCode.VALUE_IS_EMPTY;
        } else {
            profile.setDeviceId(getDeviceId());
            String pushId = prefs.getString("PREF_PUSH_ID", null);

            if (pushId == null || pushId.length() == 0) {
                return ResultCode.PUSH_ID_NIL;
            } else {
                profile.setPushId(pushId);
                return ResultCode.DECODE_SUCCESS;
            }
        }
    }

    /**
     * The decrypted text is URL-decoded a second time inside parseProfile before JSON parsing, and
     * that call supplies the result code.
     */
    public ResultCode decryptAndActivate(byte[] aesKey, String data) {
        PrefsCipher cipher = new PrefsCipher(prefs);
        responseBody = urlDecode(data);

        // IV 放在前面32個bytes，取出後移除原文
        if (responseBody.length() < 32) {
            return ResultCode.DECRYPTO_FAILED;
        }
        String IV = responseBody.substring(0,32);

        responseBody = responseBody.substring(32);

        // 使用AES解密才會是真正的JSon body。
        // 失敗就回傳null
        responseBody = cipher.decryptAesToString(responseBody, aesKey, IV);
        if (responseBody == null || responseBody.length() == 0) {
            return ResultCode.DECRYPTO_FAILED;
        }

        return parseProfile(responseBody);
    }

    /**
     * Produces a 10-character uppercase hex ID. It is the last 5 of the first 10 SHA-1 bytes of
     * the system ID, with the final hex digit replaced by a check digit computed over the first 9.
     */
    private String deriveDeviceId(String systemId) {
        byte[] bytes = new byte[10];
        System.arraycopy(DigestUtil.digest(systemId.getBytes(), 1), 0, bytes, 0, 10);
        char[] inputArray = HexUtil.bytesToHex(bytes).substring(10).toCharArray();
        long checkSum = 0;

        for (int x=0; x<inputArray.length-1; x++) {
            long intValue;

            if (x%2==0) {
                intValue = HexUtil.hexDigitValue(inputArray[x]) * 2;
            } else {
                intValue = HexUtil.hexDigitValue(inputArray[x]);
            }

            // Doubled digits above 15 are reduced by 15; for example 'c' (12) doubled is 24, which
            // counts as 9.
            if (intValue > 15) {
                intValue -= 15;
            }

            checkSum += intValue;
        }

        byte high = (byte)(bytes[9] & 0xf0);
        // The low nibble becomes (16 - sum mod 16) mod 16, so the nine weighted digits plus this
        // unweighted check digit add up to a multiple of 16. For example, a sum of 37 gives 11
        // ('B'), and 37 + 11 = 48.
        bytes[9] = (byte)(high | (16 - checkSum%16) % 16 & 0x0f);
        bytes = Arrays.copyOfRange(bytes, 5, 10);
        return HexUtil.bytesToHex(bytes).toUpperCase();
    }

    /**
     * Returns the cached ID, or derives it and caches it. On first use the raw ANDROID_ID is also
     * saved under "checkId", so any later derivation starts from that saved value.
     */
    private String getDeviceId() {
        String storeId = prefs.getString("PREF_DEVICE_ID", null);

        if (storeId == null || storeId.equals("")) {
            if (prefs.getString("checkId", null) == null) {
                storeId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                prefs.edit().putString("checkId", storeId).apply();
            } else {
                storeId = prefs.getString("checkId", null);
            }

            storeId = deriveDeviceId(storeId);
            prefs.edit().putString("PREF_DEVICE_ID", storeId).apply();
        }
        return storeId;
    }

    /**
     * Handles a profile that carries a checksum. The checksum must match this device and the
     * encrypted IK must decrypt; the profile is then stored at once with enablePush false. When
     * shouldActivate is true, a successful server request sets sandEnablePush on and notifies.
     * Otherwise sandEnablePush is set false and the callback fires immediately.
     */
    private ResultCode activateWithChecksum(boolean shouldActivate) {
        if (!matchesDeviceId(profile.getChecksum())) {
            return ResultCode.NO_MATCH;
        }

        if (profileStore.containsProfile(profile)) {
            return ResultCode.DUPLICATE_SN;
        }

        ResultCode code = setupPushKey(true);
        if (code != ResultCode.DEVICE_NIL && code != ResultCode.PUSH_ID_NIL && code != ResultCode.DECRYPTO_FAILED) {
            profile.setFullName(profile.getAccount());
            profile.setEnablePush(false);
            profileStore.addProfile(profile);

            if (shouldActivate) {
                JsonRequestTask task = new JsonRequestTask(profile.getUrl(), profile.getParams(location));
                task.setCodeKey("returnCode");
                task.setMessageKey("msg");
                task.setSuccessCallback(new JsonRequestTask.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        profile.setSandEnablePush(true);
                        profileStore.updateProfile(profile);
                        notifyCallback();
                    }
                });
                task.setListener((ResultListener)context);
                task.execute();
            } else {
                profile.setSandEnablePush(false);
                profileStore.updateProfile(profile);
                notifyCallback();
            }
        }
        return code;
    }

    /**
     * Expects URL-safe Base64 of the encrypted payload. An empty string gives NO_DATA, and a
     * charset failure gives CAST_FAILED.
     */
    public ResultCode activateFromBase64(byte[] aesKey, String params) {
        if (params.length() == 0) {
            return ResultCode.NO_DATA;
        } else {
            try {
                return decryptAndActivate(aesKey, decodeBase64(params));
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
            }
            return ResultCode.CAST_FAILED;
        }
    }

    /**
     * Needs a loaded profile. For a checksum profile it clears sandEnablePush, saves the profile,
     * and notifies when the store holds at least one profile.
     */
    public void resumePending() {
        if (profile.hasChecksum()) {
            profile.setSandEnablePush(false);
            profileStore.updateProfile(profile);

            if (profileStore.getProfiles().size() > 0) {
                notifyCallback();
            }
        }
    }

    private String urlDecode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        return str;
    }

    /**
     * The serial's last character is the check digit, which verifyChecksum combines with the
     * device ID. "00000000" skips that check and builds a Demo profile. No server call is made: on
     * success the profile is stored with both push flags on and the callback fires.
     */
    public ResultCode activateFromSerial(String serial, byte[] aesKey) {
        if (!serial.equals("00000000") && !verifyChecksum(serial, true)) {
            return ResultCode.IK_ERROR;
        }
        String fullName = "Token " + profileStore.getProfileCount();
        if (serial.equals("00000000")) {
            profile = new Profile("Demo", serial, fullName);
        } else {
            String account = serial.substring(0, serial.length() - 1);
            PrefsCipher cipher = new PrefsCipher(prefs);
            String ik = cipher.encryptToHex(account, aesKey);
            profile = new Profile(account, ik, fullName);
        }

        if (profileStore.containsProfile(profile)) {
            return ResultCode.DUPLICATE_SN;
        } else {
            profile.setDeviceId(getDeviceId());
            // The push ID may be null here. setupPushKey(false) does not check it, so this path
            // never returns PUSH_ID_NIL.
            profile.setPushId(prefs.getString("PREF_PUSH_ID", null));
            ResultCode code = setupPushKey(false);
            if (code != ResultCode.DEVICE_NIL && code != ResultCode.PUSH_ID_NIL) {
                profile.setEnablePush(true);
                profile.setSandEnablePush(true);
                profileStore.addProfile(profile);
                notifyCallback();
            }
            return code;
        }
    }

    private String decodeBase64(String encodedData) throws UnsupportedEncodingException {
        byte[] bytes = Base64.decode(encodedData, Base64.URL_SAFE);
        return new String(bytes, "UTF-8");
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Needs a profile from an earlier parse step; whether it has a checksum decides which
     * activation path runs.
     */
    public ResultCode activate(boolean shouldActivate) {
        if (!profile.hasChecksum()) {
            return registerNewProfile(shouldActivate);
        }

        //Activate with checksum
        return activateWithChecksum(shouldActivate);
    }

    public void confirmActivation() {
        if (profile != null && profile.hasChecksum()) {
            profile.setSandEnablePush(true);
            profileStore.updateProfile(profile);
        }
    }

    /**
     * The push key is 64 hex characters: the first 32 of SHA-256(IK) followed by the first 32 of
     * SHA-256(device ID). With true, the stored IK is decrypted first, and a failed decryption
     * returns DECRYPTO_FAILED.
     */
    private ResultCode setupPushKey(Boolean useOriginalIK) {
        if (profile.getDeviceId() == null) {
            return ResultCode.DEVICE_NIL;
        }

        String deviceId = profile.getDeviceId();
        String ik = profile.getIk();

        if (useOriginalIK.booleanValue()) {
            ik = decryptIk(profile);
            if (ik == null) {
                return ResultCode.DECRYPTO_FAILED;
            }
        }

        String IK_Hash = HexUtil.bytesToHex(DigestUtil.digest(ik.getBytes(), 256));
        String DEVICEID_Hash = HexUtil.bytesToHex(DigestUtil.digest(deviceId.getBytes(StandardCharsets.UTF_8), 256));
        String PushKey = IK_Hash.substring(0, 32) + DEVICEID_Hash.substring(0, 32);

        profile.setPushKey(PushKey);
        return ResultCode.NO_ERROR;
    }

    /**
     * A null result from PrefsCipher is passed straight back, and setupPushKey turns it into
     * DECRYPTO_FAILED.
     */
    private String decryptIk(Profile profile) {
        String ik = profile.getIk();
        PrefsCipher cipher =  new PrefsCipher(prefs);

        // IV 放在前面32個bytes，取出後移除原文
        String IV = ik.substring(0, 32);
        ik = ik.substring(32);

        // 以DeviceId的SHA-256雜湊為金鑰進行AES解密
        ik = cipher.decryptAesToString(ik, DigestUtil.digest(profile.getDeviceId().getBytes(), 256), IV);
        return ik;
    }

    /**
     * Accepts only 1 to 11 uppercase hex digits. Serial digits at even positions are doubled, with
     * no reduction above 15, and odd ones are added as they are; the device ID digits are weighted
     * the same way. With verifySN, the last serial digit is instead added unweighted. Example:
     * serial "12" contributes 2 + 1×2 = 4, so the device ID must contribute a value that is 12 mod
     * 16 for the total to be a multiple of 16.
     */
    private boolean verifyChecksum(String serial, boolean verifySN) {
        if ( Pattern.compile("[A-F0-9]{1,11}").matcher(serial).matches() ) {
            // 0~F 有在範圍內
        } else {
            //字串中出現非16進制的字元
            return false;
        }

        String strSerial = serial;
        String strDeviceId = getDeviceId();

        int[] inputSerialList = new int[strSerial.length()];
        int[] inputDeviceIdList = new int[strDeviceId.length()];

        Integer inputCheckSum = 0;

        // 將SerialNumber逐個字元轉換成int格式，並存入List
        for (int i = 0; i < strSerial.length(); i++) {
            inputSerialList[i] = Integer.parseInt(strSerial.substring(i, i + 1), 16);
        }

        // 將DeviceId逐個字元轉換成int格式，並存入List
        for (int i = 0; i < strDeviceId.length(); i++) {
            inputDeviceIdList[i] = Integer.parseInt(strDeviceId.substring(i, i + 1), 16);
        }

        // 有驗證序號(verifySN==true)時，需將序號最後一碼加上去
        int LenthBound = strSerial.length();
        if (verifySN) {
            LenthBound = ( strSerial.length() - 1 );
            inputCheckSum += inputSerialList[LenthBound];
        }

        // 計算獨碼
        for (int i = 0; i < LenthBound; i++) {
            if ( i % 2 == 0 ) {
                //單數bit , 需要乘以2
                inputCheckSum += inputSerialList[i] * 2;
            } else {
                inputCheckSum += inputSerialList[i];
            }

        }

        // 加上DeviceId各碼的加權值
        for (int i = 0; i < strDeviceId.length(); i++) {
            if ( i % 2 == 0 ) {
                //單數bit , 需要乘以2
                inputCheckSum += inputDeviceIdList[i] * 2;
            } else {
                inputCheckSum += inputDeviceIdList[i];
            }

        }

        if ( inputCheckSum % 16 == 0 ){
            // Success
            return true;
        } else {
            // Checksum Error
            return false;
        }

    }

    /**
     * Must be called before activate for the location to reach the activation parameters;
     * otherwise it stays null.
     */
    public void setLocation(Location location) {
        this.location = location;
    }
}
