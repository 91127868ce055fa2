/*
 * Holds one registered account profile: server URL, account, serial number, ik, registration and
 * push IDs, and PG data from the server. It is built either from explicit values or from a JSON
 * object whose keys are each optional, and both constructors assign a fresh random UUID. getParams
 * builds the form-encoded request body, choosing a push ID upload when a checksum is present and a
 * full registration otherwise. Two profiles are equal when their serial numbers or their shortened
 * serial numbers match.
 */
package com.miterio.idexpert.model.data;

import android.location.Location;
import android.os.Build;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

    private String url;
    private String account;
    private String sn;
    private String registerId;
    private String ik;
    private String uuid;
    private String action;
    private String deviceId;
    private String pushId;
    /**
     * Always 1; sent as mobileType in both request bodies built by getParams.
     */
    private final int mobileType = 1;
    private String pushKey;
    private String fullName;
    private String pgId;
    private String pgUrl;
    private String serverSeed;
    private String checksum;
    /**
     * Starts at 0 and changes only through setResetDate.
     */
    private long resetDate = 0;

    //是否啟用推播
    private boolean enablePush;
    /**
     * Combined with enablePush in isEnablePush; both must be true.
     */
    private boolean sandEnablePush;

    /**
     * JSON key names read by the JSON constructor; they must match the payload's spelling and case
     * exactly.
     */
    private final String URL = "url";
    private final String SN = "sn";
    private final String ACCOUNT = "account";
    private final String REGISTER_ID = "registerId";
    private final String IK = "ik";
    private final String PGID = "PGID";
    private final String PGURL = "PGURL";
    private final String SERVER_SEED = "ServerSeed";
    private final String CHECK_SUM = "checkSum";

    /**
     * url and registerId start as empty strings, so valueEmpty reports true until a URL is set.
     * fullName copies the account, and checksum stays null, so getParams produces the registration
     * body.
     */
    public Profile(String mSn, String mIk, String mAccount){
        ik = mIk;
        createUUID();
        account = mAccount;
        fullName = mAccount;
        sn = mSn;
        url = "";
        registerId = "";
    }

    public void createUUID() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * A key missing from the JSON leaves its field null; fullName, deviceId and pushId are never
     * filled from JSON.
     */
    public Profile(JSONObject jsonObject) throws JSONException {
        createUUID();

        if (jsonObject.has(URL)) {
            url = jsonObject.getString(URL);
        }
        if (jsonObject.has(ACCOUNT)) {
            account = jsonObject.getString(ACCOUNT);
        }
        if (jsonObject.has(SN)) {
            sn = jsonObject.getString(SN);
        }
        if (jsonObject.has(REGISTER_ID)) {
            registerId = jsonObject.getString(REGISTER_ID);
        }
        if (jsonObject.has(IK)) {
            ik = jsonObject.getString(IK);
        }
        if (jsonObject.has(CHECK_SUM)) {
            checksum = jsonObject.getString(CHECK_SUM);
        }
        if (jsonObject.has(PGURL)) {
            pgUrl = jsonObject.getString(PGURL);
        }
        if (jsonObject.has(PGID)) {
            pgId = jsonObject.getString(PGID);
        }
        if (jsonObject.has(SERVER_SEED)) {
            serverSeed = jsonObject.getString(SERVER_SEED);
        }
    }


    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        }
        Profile profile = (Profile) o;

        // Either the full sn or the short form may match. For example "12345AB890XY" and
        // "12345CD890XY" both shorten to "12345-890XY" and so are equal. This profile's sn must be
        // non-null.
        return (sn.equals(profile.getSn()) ||
                getShortSn().equals(profile.getShortSn()));
    }

    public String getAccount() {
        return account;
    }

    public String getAction() {
        return action;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Comma-joined brand, model and OS release, sent as deviceName.
     */
    public String getDeviceInfo() {
        return Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.RELEASE;
    }

    public String getFullName() {
        return fullName;
    }

    public String getIk() {
        return ik;
    }

    public int getMobileType() {
        return mobileType;
    }

    /**
     * Values are concatenated as they stand, so a null field appears as the text "null" in the
     * body.
     */
    public String getParams(Location location) {
        String params;
        // With a checksum the body is offlineUploadPushId, which carries location but no
        // registerId or deviceId. Without one it is UserRegister, which carries registerId and
        // deviceId but no location.
        if(hasChecksum()) {
            //已有 checksum
            params = "action=offlineUploadPushId&account=" + account
                    + "&pushId=" + pushId
                    + "&motpSn=" + sn
                    + "&mobileType=" + mobileType
                    + "&deviceName=" + getDeviceInfo();
            // A missing location still sends lat=0 and lon=0 rather than omitting the pair.
            if(location != null) {
                params += "&lat=" + location.getLatitude()
                        + "&lon=" + location.getLongitude();
            } else {
                params += "&lat=" + 0 + "&lon=" + 0;
            }
        } else {
            //尚無 checksum
            params = "action=UserRegister"
                    + "&account=" + account
                    + "&registerId=" + registerId
                    + "&deviceId=" + deviceId
                    + "&pushId=" + pushId
                    + "&mobileType=" + mobileType
                    + "&motpSn=" + sn
                    + "&deviceName=" + getDeviceInfo();
        }

        return params;
    }

    public String getPgId() {
        return pgId;
    }

    public String getPgUrl() {
        return pgUrl;
    }

    public String getPushId() {
        return pushId;
    }

    public String getPushKey() {
        return pushKey;
    }

    public String getRegisterId() {
        return registerId;
    }

    public long getResetDate() {
        return resetDate;
    }

    public String getServerSeed() {
        return serverSeed;
    }

    /**
     * Serials under 10 characters are returned unchanged; longer ones keep the first and last five
     * characters around a dash. For example "ABCDE12345XY" becomes "ABCDE-345XY", and a
     * 10-character sn keeps every character, with a dash after the fifth.
     */
    public String getShortSn(){
        if(sn.length() < 10){
            return sn;
        } else {
            return sn.substring(0, 5) +
                    "-" +
                    sn.substring(sn.length() - 5);
        }
    }

    public String getSn() {
        return sn;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean hasChecksum() {
        // An empty string counts the same as null.
        return (checksum != null && checksum.length() > 0);
    }

    public boolean isEnablePush() {
        // Both flags default to false, so push is off until both setters enable it.
        return (enablePush && sandEnablePush);
    }

    public boolean isSandEnablePush() {
        return sandEnablePush;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setIk(String ik) {
        this.ik = ik;
    }

    public void setPgId(String pgId) {
        this.pgId = pgId;
    }

    public void setPgUrl(String pgUrl) {
        this.pgUrl = pgUrl;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public void setResetDate(long resetDate) {
        this.resetDate = resetDate;
    }

    public void setSandEnablePush(boolean sandEnablePush) {
        this.sandEnablePush = sandEnablePush;
    }

    public void setServerSeed(String serverSeed) {
        this.serverSeed = serverSeed;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "Profile{" +
                "url='" + url + '\'' +
                ", account='" + account + '\'' +
                ", sn='" + sn + '\'' +
                ", registerId='" + registerId + '\'' +
                ", ik='" + ik + '\'' +
                ", uuid='" + uuid + '\'' +
                ", action='" + action + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", pushId='" + pushId + '\'' +
                ", mobileType=" + mobileType +
                ", pushKey='" + pushKey + '\'' +
                ", fullName='" + fullName + '\'' +
                ", pgId='" + pgId + '\'' +
                ", pgUrl='" + pgUrl + '\'' +
                ", serverSeed='" + serverSeed + '\'' +
                ", checksum='" + checksum + '\'' +
                ", enablePush=" + enablePush +
                ", sandEnablePush=" + sandEnablePush +
                '}';
    }

    /**
     * Returns true when any of the four fields is missing or an empty string.
     */
    public Boolean valueEmpty(){
        // The boxed result is always TRUE or FALSE, never null.
        if (url == null || url.length() == 0 || sn == null || sn.length() == 0 || ik == null || ik.length() == 0 || account == null || account.length() == 0) {
            return true;
        }else {
            return false;
        }
    }
}
