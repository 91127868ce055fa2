/*
 * Represents one push-login request. It is built either from a live FCM title and JSON message, or
 * from a stored record whose "message" field holds that same JSON. Timing comes from the payload's
 * requestTime in seconds, stored as milliseconds, compared against a receive time and a validity
 * window vt in seconds. That drives the timeout checks and the remaining-time count. The class
 * also builds form-encoded bodies for confirming, with an HMAC signature over the challenge keyed
 * by the caller's ik, or cancelling. It sends a timeout notice through JsonRequestTask and
 * rewrites the English HTML message into localized display text.
 */
package com.miterio.idexpert.model.data;

import android.content.Context;
import android.location.Location;

import app.security.HmacSigner;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.util.JsonRequestTask;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushData implements Serializable {

    //推播資料狀態
    private String status;
    //推播訊息內容
    private String message;
    /**
     * Set to false by PushService for live pushes; read from the payload for stored records.
     */
    private boolean isManual;

    private String sn;
    private String acct;
    /**
     * Validity window in seconds. When absent it stays 0, so both timeout checks return true
     * whenever the elapsed time is not negative.
     */
    private int vt;
    private String url;
    private String pgId;
    private String challenge;
    private String msg;
    private String title;
    //CurrentTimeMillis，單位是毫秒
    private long requestTime;
    /**
     * Only changed through setCheckTime and read through getCheckTime.
     */
    private long checkTime;
    private long receiveTime;
    /**
     * Defaults to 0 and is assigned by callers through setId.
     */
    private int id;

    /**
     * TITLE and MESSAGE name top-level record fields; the other keys are looked up inside the
     * inner JSON message, where MESSAGE is reused for the message text. The account is read from
     * "account", not from ACCT.
     */
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String PG_ID = "PG_ID";
    public static final String ACCOUNT = "account";
    public static final String URL = "Url";
    public static final String CHALLENGE = "challenge";
    public static final String VT = "vt";
    public static final String SN = "sn";
    public static final String ACCT = "ACCT";
    public static final String DELAY_TIME = "delayTime";
    public static final String REQUEST_TIME = "requestTime";
    public static final String SERVER_TIME = "receiveTime";
    public static final String IS_MANUAL = "isManual";
    public static final String ID = "id";

    public PushData(String title, String msg)throws JSONException {
        this.title = title;
        this.msg = msg;

        // msg must be JSON text; malformed input throws JSONException, which PushService catches.
        JSONObject message = new JSONObject(msg);

        if (message.has(SN)) {
            this.sn = message.getString(SN);
        }

        if (message.has(ACCOUNT)) {
            this.acct = message.getString(ACCOUNT);
        }

        if (message.has(VT)) {
            this.vt = message.getInt(VT);
        }

        if (message.has(URL)) {
            this.url = message.getString(URL);
        }

        if (message.has(PG_ID)) {
            this.pgId = message.getString(PG_ID);
        }

        if (message.has(CHALLENGE)) {
            this.challenge = message.getString(CHALLENGE);
        }

        if (message.has(MESSAGE)) {
            this.message = message.getString(MESSAGE);
        }

        if (message.has(REQUEST_TIME)) {
            // The payload gives seconds as a string; "1000" becomes 1,000,000 ms.
            this.requestTime = Long.parseLong(message.getString(REQUEST_TIME)) * 1000;
        }
        // 註記收到的時間（unix time）
        this.receiveTime = new Date().getTime();

        // Live pushes start as timeout; callers move the status on with setStatus.
        this.status = Constants.STATUS_TIMEOUT;
    }

    /**
     * With no "message" key only the title is set, and status stays null.
     */
    public PushData(JSONObject recordJsonObject) throws JSONException {
        if(recordJsonObject.has(TITLE)){
            this.title = recordJsonObject.getString(TITLE);
        }

        if(recordJsonObject.has(MESSAGE)){
            this.msg = recordJsonObject.getString(MESSAGE);

            JSONObject message = new JSONObject(msg);
            if (message.has(SN)) {
                this.sn = message.getString(SN);
            }

            if (message.has(ACCOUNT)) {
                this.acct = message.getString(ACCOUNT);
            }

            if (message.has(VT)) {
                this.vt = message.getInt(VT);
            }

            if (message.has(URL)) {
                this.url = message.getString(URL);
            }

            if (message.has(PG_ID)) {
                this.pgId = message.getString(PG_ID);
            }

            if (message.has(CHALLENGE)) {
                this.challenge = message.getString(CHALLENGE);
            }

            if (message.has(MESSAGE)) {
                this.message = message.getString(MESSAGE);
            }

            if (message.has(REQUEST_TIME)) {
                String requestTimeInSecond = message.getString(REQUEST_TIME);
                this.requestTime = Long.parseLong(requestTimeInSecond) * 1000;
                // receiveTime is set equal to requestTime, so for stored records currentTime
                // returns vt and isServerTimeout compares 0 with vt.
                this.receiveTime = Long.parseLong(requestTimeInSecond) * 1000;
            }

            this.status = Constants.STATUS_NOT_ARRIVED;

            if (message.has(IS_MANUAL)) {
                this.isManual =  message.getBoolean(IS_MANUAL);
            }
        }
    }

    private String dateToString(long time) {
        Date date = new Date(time);
        // Formats in the device's default time zone; getLocalizable looks for this exact text in
        // the message.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }

    private String generateSignature(String ik) {
        // The signature covers only the challenge, keyed by the ik the caller passes in.
        return HmacSigner.sign(ik, this.challenge);
    }


    /**
     * 取消推播的預設字串 (內容為 formdata)
     * @return 預設字串
     */
    public String cancelData() {
        // The cancel body carries only the pg_id.
        return "operation=cancel_confirm_msg"
                + "&pg_id=" + pgId;
    }

    /**
     * 同意推播的預設字串 (內容為 formdata)
     * @param ik 簽章用的 ik
     * @param location 定位資訊（非必填）
     * @return 預設字串
     */
    public String confirmData(String ik, Location location) {
        // Fields go in the order challenge, signature, pg_id, then lat and lon, which are 0 when
        // no location is given.
        String data =  "operation=receive_confirm_msg_challenge"
                + "&challenge=" + challenge
                + "&signature="+ generateSignature(ik)
                + "&pg_id=" + pgId;

        if(location != null) {
            data += "&lat=" + location.getLatitude()
                    + "&lon=" + location.getLongitude();
        } else {
            data += "&lat=" + 0 + "&lon=" + 0;
        }
        return data;
    }

    /**
     * 計算收到推播時剩餘的有效時間（秒）
     * @return vt - (receive time - request time)
     */
    public int currentTime() {
        // 因為 requestTime 在建構子裡已經將秒數轉換為毫秒
        // 因此在計算 currentTime 時需要轉回秒數
        int runTime = (int) ((this.receiveTime - this.requestTime) / 1000);
        // Example: requestTime 1,000,000 ms and receiveTime 1,012,500 ms give runTime 12, because
        // integer division drops the half second; with vt 60 the result is 48. The result is
        // negative once the window has passed.
        return this.vt - runTime;
    }

    public String getAcct() {
        return acct;
    }

    public String getChallenge() {
        return challenge;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public int getId() {
        return id;
    }

    /**
     * 將英文格式的推播訊息轉為在地化文字
     * 訊息已含 request time 或 isBackground 為 true 時，以在地時間取代 Request time 那一行
     * 否則替換各標籤並在最後附上在地時間
     * @param context 取字串資源用
     * @param isBackground 是否改寫 Request time 那一行
     * @return 在地化後的訊息，非英文格式時為去除 HTML 的訊息
     */
    public String getLocalizable(Context context, boolean isBackground) {
        String tempMessage = getNoHtmlMessage();
        // 判斷是否為英文格式訊息
        if (tempMessage.contains("Application") && tempMessage.contains("Account") && tempMessage.contains("Request time")) {
            String requestTime = dateToString(this.requestTime);
            // 判斷是否有預設時間
            if (!tempMessage.contains(requestTime)) {
                if (isBackground) {
                    // Blank or single-space lines are dropped, and any line containing "Request
                    // time" becomes the local_time string. Every kept line gets a trailing newline
                    // except that one, so if it is last the text has no trailing newline.
                    String[] messageByLine = tempMessage.split("\n");
                    tempMessage = "";
                    for (String line : messageByLine) {
                        if (!line.equals(" ") && !line.equals("") && line.contains("Request time")) {
                            line = context.getString(R.string.local_time, requestTime);
                        }
                        if (line.equals("") || line.equals(" ")) {
                            continue;
                        }
                        if (line.equals(context.getString(R.string.local_time, requestTime))) {
                            tempMessage += line;
                        } else {
                            tempMessage += line + "\n";
                        }
                    }
                    // "Request time" was already replaced line by line, so only the two remaining
                    // labels are substituted here.
                    tempMessage = tempMessage.replace("Application", context.getString(R.string.application));
                    tempMessage = tempMessage.replace("Account", context.getString(R.string.account));
                } else {
                    tempMessage = tempMessage.replace("Application", context.getString(R.string.application));
                    tempMessage = tempMessage.replace("Account", context.getString(R.string.account));
                    tempMessage = tempMessage.replace("Request time", context.getString(R.string.request_time));
                    tempMessage += context.getString(R.string.local_time, requestTime);
                }
            } else {
                // When the formatted time is already present, the same line rewrite runs whatever
                // isBackground is.
                String[] messageByLine = tempMessage.split("\n");
                tempMessage = "";
                for (String line : messageByLine) {
                    if (!line.equals(" ") && !line.equals("") && line.contains("Request time")) {
                        line = context.getString(R.string.local_time, requestTime);
                    }
                    if (line.equals("") || line.equals(" ")) {
                        continue;
                    }
                    if (line.equals(context.getString(R.string.local_time, requestTime))) {
                        tempMessage += line;
                    } else {
                        tempMessage += line + "\n";
                    }
                }
                tempMessage = tempMessage.replace("Application", context.getString(R.string.application));
                tempMessage = tempMessage.replace("Account", context.getString(R.string.account));
            }
        }
        return tempMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getMsg() {
        return msg;
    }

    public String getNoHtmlMessage() {
        // Strips only p and strong tags and turns both br forms into newlines; message must be
        // non-null.
        return message.replaceAll("(<p>|</p>|<strong>|</strong>)", "").replaceAll("(<br />|<br/>)", "\n");
    }


    public String getPgId() {
        return pgId;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public String getSn() {
        return sn;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 取推播訊息的標題
     * @param context 取字串資源用
     * @return 空字串（無標題）
     *         在地化的 Push Logon 標題
     *         原標題 （前兩者皆非）
     */
    public String getTitle(Context context) {
        if(title == null) {
            return "";
        }
        //判斷是否為 Push Logon 標題
        else if(title.equals("Push Logon")) {
            return context.getResources().getString(R.string.push_logon);
        }
        return this.title;
    }

    /**
     * 取推播資料的 URL （後端目標）
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * 取推播資料的 vt (valid time)
     * @return vt (valid time)
     */
    public int getVt() {
        return vt;
    }

    public boolean isManual() {
        return isManual;
    }

    /**
     * 判斷收到推播時是否已逾時
     * @return receive time - request time 已達 vt 秒則為 true
     */
    public boolean isServerTimeout() {
        // Example: vt 30 and 30.9 s elapsed gives runTime 30 and returns true; 29.9 s gives 29 and
        // returns false.
        int runTime = (int) ((this.receiveTime - this.requestTime)/1000);
        return runTime >= this.vt;
    }

    public boolean isTimeout() {
        // Measures from the original request time to now, so delivery delay counts against the
        // window as well as time since receipt.
        int runTime = (int) ((new Date().getTime()-this.requestTime)/1000);
        return runTime >= this.vt;
    }

    /**
     * 通知後端此推播已逾時 (operation=time_out_msg)
     */
    public void sendTimeoutNoAction() {
        String data = "operation=time_out_msg"
                + "&pg_id=" + pgId;
        // Posts to this push's own url; no result is examined here.
        JsonRequestTask request = new JsonRequestTask(url, data);
        request.execute();
    }

    public void setAcct(String acctNumber) {
        this.acct = acctNumber;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPgId(String pgId) {
        this.pgId = pgId;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVt(int vt) {
        this.vt = vt;
    }

    /**
     * 計算在背景時間（秒）
     * @return 現在時間 - receive time
     */
    public int timeInBackground() {
        // Seconds since receiveTime, truncated; for stored records this equals seconds since the
        // request.
        return (int) ((new Date().getTime()-this.receiveTime)/1000);
    }
}
