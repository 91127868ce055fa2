/*
 * Hosts the app's main screen: a bottom navigation bar that swaps OTP, push, record and settings
 * fragments into one container, plus the checks that gate them. Each resume runs in order: PiP
 * detection, PIN lock, profile presence, overlay permission, push receiver registration, push icon
 * state, device-id change check, pending-push display and push history sync. Static flags
 * (resumed, inPip, pushEnabled, initialized) and the static pending push id and profile key are
 * shared with other classes through static accessors. The last tab is saved to preferences on
 * pause and destroy and restored by selectStartPage.
 */
package com.miterio.idexpert.controller;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.storage.AuthManager;
import app.storage.ProfileStore;
import app.storage.PushHistory;
import app.storage.PushRecordStore;

import com.miterio.idexpert.R;
import com.miterio.idexpert.controller.fragments.MultiOtpFragment;
import com.miterio.idexpert.controller.fragments.OtpFragment;
import com.miterio.idexpert.controller.fragments.PushFragment;
import com.miterio.idexpert.controller.fragments.RecordListFragment;
import com.miterio.idexpert.controller.fragments.SettingsFragment;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.data.PushData;
import com.miterio.idexpert.model.util.DigestUtil;
import com.miterio.idexpert.model.util.HexUtil;
import com.miterio.idexpert.model.util.JsonRequestTask;
import com.miterio.idexpert.model.util.LocationHelper;
import com.miterio.idexpert.model.util.PushRegistrar;
import com.miterio.idexpert.model.util.Refreshable;
import com.miterio.idexpert.model.view.DialogHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, Refreshable {
    /**
     * Store singletons obtained in initManagers; they must be set before any lifecycle method
     * reads them.
     */
    private ProfileStore profileManager;
    private AuthManager lockManager;
    private PushRecordStore pushManager;

    private BottomNavigationView bottomNav;
    private Fragment currentFragment;
    /**
     * Tab index of the shown fragment: 0 OTP, 1 push, 2 records, 3 settings; -1 means no tab has
     * been chosen yet, so the first selection always goes through.
     */
    private int currentPage = -1;
    private String currentTag = "";
    /**
     * Static so other classes can ask through isInApp whether this screen is in the foreground;
     * set in onResume, cleared in onPause and onStop.
     */
    private static boolean resumed;
    private static boolean pushEnabled;

    private BroadcastReceiver pushReceiver;
    private AlertDialog alertDialog;
    private SharedPreferences preferences;
    private static String pendingPushId;
    private static boolean inPip = false;
    private static String profileKey;
    /**
     * Static, so it stays true for the whole process once any instance has run initManagers.
     */
    private static boolean initialized;
    // 標示是否已經由 pushHistory 更新過推播紀錄,避免重複抓取
    private boolean pushChecked = false;
    private DialogHelper dialogHelper;

    public static boolean isInPip() {
        return inPip;
    }

    public static String getProfileKey() {
        return profileKey;
    }

    public static void setProfileKey(String key) {
        profileKey = key;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs initManagers only if no instance has done so yet; onCreate calls initManagers directly
     * regardless of this flag.
     */
    public void initialize() {
        if (!initialized) initManagers();
    }

    /**
     * With no profiles, sends the user to registration, whose result comes back through
     * onActivityResult under REGISTER; otherwise makes the first profile the selected one if none
     * is selected.
     */
    private void ensureProfile(){
        List<Profile> profiles = profileManager.getProfiles();
        if(profiles.size() == 0) { // 還沒設定帳號
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("profileListIsEmpty", true);
            startActivityForResult(intent, Constants.REGISTER);
        }else{
            if (profileManager.getSelectedProfile() == null) {
                Profile defaultProfile = profiles.get(0);
                profileManager.saveSelectedProfile(defaultProfile);
            }
        }
    }

    private void registerPushReceiver(){
        // Still registered when the last pause kept it, as in picture-in-picture.
        if (pushReceiver != null) return;
        // Kept in a field so onPause and onDestroy can unregister this same instance.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // In picture-in-picture this activity finishes and forwards the received intent,
                // extras included, to PushSIActivity instead of showing the push here.
                if (isInPip()) {
                    finish();
                    // 若有進 pip
                    intent.setClass(MainActivity.this, PushSIActivity.class);
                    startActivity(intent);
                } else {
                    handlePushIntent(intent);
                }
            }
        };

        final IntentFilter filter = new IntentFilter("push");
        // Not exported, so only broadcasts with action "push" sent from inside this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, pushReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Token registration is asynchronous; the push ids of all profiles are synced only after the
     * token arrives, and initialized is set before that callback runs.
     */
    private void initManagers(){

        profileManager = ProfileStore.getInstance();
        profileManager.init(this);

        lockManager = AuthManager.getInstance();
        lockManager.init(this);

        pushManager = PushRecordStore.getInstance();

        // 取得 token 後更新各 Profile 的 push id
        final PushRegistrar pushRegistrar = new PushRegistrar(this);
        pushRegistrar.registerPushToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                pushRegistrar.syncPushIds(profileManager.getProfiles());
            }
        });
        initialized = true;
    }

    /**
     * Neutral stores not_ask_again so onResume and onActivityResult stop offering the dialog;
     * positive opens the system overlay settings page for this package.
     */
    private void showOverlayPermissionDialog(){
        dialogHelper.showConfirmDialog(R.string.allow_system_window_alert_title,R.string.allow_system_window_alert_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // Request code 105 has no case in onActivityResult, so on return
                                // it only reaches the overlay check there, which can show this
                                // dialog again while permission is still missing.
                                startActivityForResult(intent, 105);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                preferences.edit()
                                        .putBoolean("not_ask_again", true)
                                        .apply();
                                dialog.dismiss();
                                break;
                        }
                    }
                });
    }

    /**
     * Builds a 10-hex-digit uppercase id: the first 10 bytes of the digest, with a check digit in
     * the last nibble, of which the last 5 bytes are returned.
     */
    private String hashDeviceId(String id){
        // 對 device id 做雜湊
        byte[] deviceIdHash = DigestUtil.digest(id.getBytes(), 1);
        byte[] cutDeviceIdHash = new byte[10];
        System.arraycopy(deviceIdHash, 0, cutDeviceIdHash, 0, cutDeviceIdHash.length);
        String hexDeviceId = HexUtil.bytesToHex(cutDeviceIdHash);
        // 加上 check bits
        char[] chars = hexDeviceId.substring(10).toCharArray();
        long sum = 0;
        for(int i = 0; i < chars.length - 1; i++){
            if(i % 2 == 0) {
                // Even positions are doubled and reduced by 15 when over 15; for example digit 9
                // gives 18, counted as 3.
                sum += (HexUtil.hexDigitValue(chars[i]) * 2) > 15 ? (HexUtil.hexDigitValue(chars[i]) * 2 -15) : (HexUtil.hexDigitValue(chars[i]) * 2);
            }else{
                sum += (HexUtil.hexDigitValue(chars[i]) > 15 ? (HexUtil.hexDigitValue(chars[i]) -15L) : HexUtil.hexDigitValue(chars[i]));
            }
        }
        // Picks the digit that brings the sum to a multiple of 16. For example, sum = 37 gives 37
        // % 16 = 5 and 16 - 5 = 11 (B). The outer % 16 turns a sum already divisible by 16 into 0
        // rather than 16.
        long last4Digit = ( (16 - sum % 16) % 16 ) & 0xf;
        // Keeps the high nibble of the last byte and replaces the low nibble with the check digit.
        cutDeviceIdHash[9] = (byte) ((cutDeviceIdHash[9] & 0xf0) | last4Digit);
        byte[] last10Digit = new byte[5];
        System.arraycopy(cutDeviceIdHash, 5, last10Digit, 0, last10Digit.length);
        return HexUtil.bytesToHex(last10Digit).toUpperCase();
    }

    /**
     * Static so the value outlives this activity instance and can be set from outside it.
     */
    public static void setPendingPushId(String pushId){
        pendingPushId = pushId;
    }

    private void createNotificationChannel() {
        //因應 >= android 8.0 才需要 channel，這邊判斷版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // On Android 8.0 and later a notification needs a channel; creating a channel whose id
            // already exists does not add a second one, so calling this on every onCreate is
            // harmless.
            NotificationChannel channel = new NotificationChannel("IDExpert_Notification",
                    name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initBottomNav(){
        bottomNav = findViewById(R.id.bnvMain);
        bottomNav.setOnNavigationItemSelectedListener(this);
    }

    public static String getPendingPushId(){ return pendingPushId; }

    /**
     * Chooses the first tab only when nothing blocks it: no "title" extra in the launch intent,
     * PIN either off or verified, and at least one profile.
     */
    private void selectStartPage() {
        if (getIntent() != null && getIntent().hasExtra("title")) {
            return;
        }

        if(lockManager.isLockEnabled() && !lockManager.isPinVerified()) return;

        // 檢查是否有 Profile
        if(profileManager.getProfiles().size() == 0) return;

        // 檢查是否有 Push Record 待驗證，有則切至 PushFragment
        if (pushManager.getCurrentPush() != null) {
            // A pending push forces the push tab, since navigation refuses the other tabs while
            // one is pending.
            bottomNav.setSelectedItemId(R.id.navPush);
        } else {
            // 以上皆無則回復到上次使用頁面
            if (preferences.getInt("page", 0) == 1) {
                bottomNav.setSelectedItemId(R.id.navPush);
            } else if (preferences.getInt("page", 0) == 0) {
                bottomNav.setSelectedItemId(R.id.navOTP);
            }
        }
    }

    public static boolean isPushEnabled(){
        return pushEnabled;
    }
    public static boolean isInApp(){
        return resumed;
    }

    @Override
    public void onRefresh() {
        // Only switches the push icon from off to on, by comparing drawable constant states; it
        // never switches it back, and it needs a selected profile.
        if(profileManager.getSelectedProfile().isEnablePush() && bottomNav.getMenu().getItem(1).getIcon().getConstantState().equals(getDrawable(R.drawable.ic_cloud_off_black_24dp).getConstantState())){
            bottomNav.getMenu().getItem(1).setIcon(R.drawable.ic_wb_cloudy_black_24dp);
            pushEnabled = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REGISTER and VERIFY_PIN share handling: a cancelled result closes the app, any other
        // result goes on to choose the start tab.
        switch(requestCode){
            // from registering profile
            case Constants.REGISTER:
            case Constants.VERIFY_PIN:
                if(resultCode == RESULT_CANCELED){
                    // 使用者按 BACK 鍵退出
                    finish();
                }else {
                    selectStartPage();
                }
                break;
            case Constants.RECORD_ITEM:
                // Shows the record list without changing currentPage and under the settings tag.
                currentFragment = new RecordListFragment();
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.flMain, currentFragment, "SETTING_FRAGMENT_TAG");
                fragmentTransaction.commit();
                break;
            default:
                break;
        }
        // 只有在 Push 頁時詢問是否開啟 Draw with other Apps 功能
        if (currentPage == 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (preferences.getBoolean("not_ask_again", false)) {
                // Do nothing
            } else {
                if(!Settings.canDrawOverlays(this)) {
                    showOverlayPermissionDialog();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a pending push, back does nothing, so the user has to answer the push first.
        if (pushManager.getCurrentPush() != null) {
            // 禁止在有 pushRecord 時退出
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screenshots and screen recording are blocked unless the SCREENSHOT preference is true.
        if(!isScreenshotAllowed(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        createNotificationChannel();
        dialogHelper = new DialogHelper(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences and dialogHelper are created first because initBottomNav and
        // selectStartPage, through onNavigationItemSelected, read them.
        initManagers();
        initBottomNav();
        selectStartPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept registered through a pause in picture-in-picture.
        if (pushReceiver != null) unregisterReceiver(pushReceiver);

        // Only OTP or push is saved as the restore target; for example, leaving from settings (3)
        // saves 0, so the next launch opens OTP.
        if (currentPage == 0 || currentPage == 1) {
            preferences.edit().putInt("page", currentPage).apply();
        } else {
            preferences.edit().putInt("page", 0).apply();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        if (currentPage == 0 || currentPage == 1) {
            preferences.edit().putInt("page", currentPage).apply();
        } else {
            preferences.edit().putInt("page", 0).apply();
        }

        if(lockManager.isLockEnabled() && !lockManager.isPinVerified()) return;

        // 檢查是否有 Profile
        if(profileManager.getProfileCount() == 0) return;

        boolean isRegistered = (pushReceiver != null);
        // Unregistering is skipped in PiP so pushes still arrive while the activity is shown as a
        // small window; registerPushReceiver then returns early on the next resume.
        if(isRegistered && !isInPip()) {
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and only for the fine location request.
        if(grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
            if (requestCode == Constants.ACCESS_FINE_LOCATION) {
                LocationHelper.getLastLocation(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // 將 device id 交給 Crashlytics
        String deviceId = preferences.getString("PREF_DEVICE_ID", null);
        if (deviceId != null) {
            // Splits the stored id after its fifth character, for example "ABCDE12345" becomes
            // "ABCDE-12345"; a stored id shorter than five characters would throw here.
            FirebaseCrashlytics.getInstance().setUserId(deviceId.substring(0,5) + "-" + deviceId.substring(5));
        }

        // 在 pip mode 直接切到 OTP Page (只有 >= Android 7.0 有此功能)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            inPip = true;
            //顯示 OtpFragment
            currentFragment = new MultiOtpFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flMain, currentFragment, "PIP_OTP_FRAGMENT_TAG");
            fragmentTransaction.commit();

            bottomNav.setVisibility(View.GONE);
        } else {
            inPip = false;
        }

        // 檢查是否有 lock，有則先驗證 PIN
        if(lockManager.isLockEnabled() && !lockManager.isPinVerified()) {
            // Returns before the push receiver is registered; the PIN result returns through
            // onActivityResult, and the next resume repeats these checks.
            startActivityForResult(new Intent(this, VerifyPINActivity.class), Constants.VERIFY_PIN);
            return;
        }
        // 檢查是否有 Profile
        if(profileManager.getProfileCount() == 0) {
            ensureProfile();
            return;
        }

        // 詢問是否開啟 Draw with other Apps 功能
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (preferences.getBoolean("not_ask_again", false)) {
                // Do nothing
            } else {
                if(!Settings.canDrawOverlays(this)) {
                    showOverlayPermissionDialog();
                }
            }
        }

        // Registered only after the PIN and profile checks pass.
        registerPushReceiver();

        // The push tab icon and the static pushEnabled flag follow the selected profile's push
        // setting.
        if(profileManager.getSelectedProfile().isEnablePush()){
            bottomNav.getMenu().getItem(1).setIcon(R.drawable.ic_wb_cloudy_black_24dp);
            pushEnabled = true;
        }else{
            bottomNav.getMenu().getItem(1).setIcon(R.drawable.ic_cloud_off_black_24dp);
            pushEnabled = false;
        }

        // 非 pip 模式時檢查 device id 是否變更
        if (!inPip) checkDeviceId();

        // 有待驗證的 Push Record 時直接顯示 PushFragment
        if (pushManager.getCurrentPush() != null) {
            // Switching the tab already builds a PushFragment through onNavigationItemSelected;
            // the fragment built next replaces it, adding the inApp argument.
            if(currentPage != 1)
                bottomNav.setSelectedItemId(R.id.navPush);
            Bundle bundle = new Bundle();
            bundle.putBoolean("inApp", true);
            currentFragment = new PushFragment();
            currentFragment.setArguments(bundle);
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flMain, currentFragment, "PUSH_FRAGMENT_TAG");
            fragmentTransaction.commit();
        }

        // 檢查是否需要抓取最新推播紀錄
        if (!pushChecked && profileManager.getProfiles() != null && profileManager.getProfiles().size() > 0) {
            final PushHistory history = PushHistory.getInstance();
            history.init(this);
            final PushData historyPushData = history.getLatestRecord();
            if (historyPushData != null) {
                // 查詢推播記錄
                pushManager.uploadFailedPushes(historyPushData, profileManager.getProfiles(), new JsonRequestTask.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObj) {
                        history.importRecords(jsonObj);
                        pushChecked = true;

                        boolean isNewRecord = preferences.getBoolean("newRecord", false);
                        if (isNewRecord) {
                            bottomNav.getOrCreateBadge(bottomNav.getMenu().getItem(2).getItemId());
                        }
                    }
                });
            }
        }

        // The third navigation item gets a badge while "newRecord" is true; selecting the records
        // tab clears both.
        boolean isNewRecord = preferences.getBoolean("newRecord", false);

        if (isNewRecord) {
            bottomNav.getOrCreateBadge(bottomNav.getMenu().getItem(2).getItemId());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    /**
     * The first ANDROID_ID seen is stored under "checkId" and never overwritten, so after a change
     * every non-PiP resume repeats the profile check and the warning.
     */
    public void checkDeviceId(){
        String appDeviceId = preferences.getString("checkId", null);
        if(appDeviceId == null) {
            appDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            preferences.edit().putString("checkId", appDeviceId).apply();
        }

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if(!appDeviceId.equals(deviceId)) {
            checkProfileResets(hashDeviceId(deviceId));
        }
    }

    /**
     * The inApp bundle is used only when the push tab is already showing; otherwise the tab switch
     * creates a PushFragment without arguments.
     */
    private void handlePushIntent(Intent data){
        boolean inApp = data.getBooleanExtra("inApp", false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("inApp", inApp);
        if(currentPage != 1) {
            // 切換 Tab，透過 Tab 切換流程觸發 PushFragment
            bottomNav.setSelectedItemId(R.id.navPush);
        } else {
            // 在當前頁面，直接切換 PushFragment
            currentFragment = new PushFragment();
            currentFragment.setArguments(bundle);
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flMain, currentFragment, "PUSH_FRAGMENT_TAG");
            fragmentTransaction.commit();
        }
    }

    /**
     * Only profiles whose device id differs from the new hashed id are counted; each gets a 10-day
     * deadline (864000 seconds) on first sight, and past the deadline its push key is blanked and
     * its reset date set to -1.
     */
    private void checkProfileResets(String deviceId){
        int count = 0;
        long minResetDate = -1;
        List<Profile> list = profileManager.getProfiles();
        // Current time in whole seconds since the epoch, the unit the reset dates are stored in.
        long currentDate = Calendar.getInstance().getTime().getTime() / 1000;

        for(Profile p : list){
            if(p.getDeviceId().equals(deviceId)) continue;
            if(p.getResetDate() == 0){
                p.setResetDate(currentDate + 10 * 24 * 3600); // 10 days;
                profileManager.updateProfile(p);
            }

            // Remaining time is rounded down to whole days; for example 475200 seconds left gives
            // 5.
            if(p.getResetDate() > currentDate) {
                minResetDate = p.getResetDate() - currentDate;
                minResetDate = (minResetDate >= 0) ? (minResetDate / (24 * 3600)) : -1;
            }else{
                // 超過期限清空 Push Key
                p.setPushKey("00000000000000000000000000000000");
                // -1 is also below any current time, so an already cleared profile takes this
                // branch again on later checks and is still counted.
                p.setResetDate(-1);
                profileManager.updateProfile(p);
                minResetDate = -1;// already expired
            }
            count++;
        }
        // Alert to Reset
        showResetWarning(count, minResetDate);
    }

    /**
     * Any earlier warning is dismissed first, so repeated checks never stack dialogs, and a count
     * of zero leaves no dialog at all; a negative daysLeft picks the must-reset message instead of
     * the deadline one.
     */
    private void showResetWarning(int count, long daysLeft){
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if(count == 0) return;
        String message = daysLeft < 0 ? getString(R.string.device_id_need_reset, count) :
                getString(R.string.device_id_reset_deadline, count, daysLeft);

        alertDialog = dialogHelper.showMessageDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
    // 切換底部導覽頁面
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false leaves the selection where it was; a pending push blocks every tab
        // except push, and reselecting the current tab does not rebuild its fragment.
        switch (item.getItemId()) {
            case R.id.navOTP:
                if (pushManager.getCurrentPush() != null) {
                    return false;
                }
                if (currentPage == 0) {
                    return false;
                } else {
                    currentFragment = new OtpFragment();
                    currentTag = "OTP_FRAGMENT_TAG";
                    currentPage = 0;
                    break;
                }
            case R.id.navPush:
                if (currentPage == 1) {
                    return false;
                } else {
                    currentFragment = new PushFragment();
                    currentTag = "PUSH_FRAGMENT_TAG";
                    currentPage = 1;
                    break;
                }
            case R.id.navRecord:
                if (pushManager.getCurrentPush() != null) {
                    return false;
                }
                if (currentPage == 2) {
                    return false;
                }
                else {
                    currentFragment = new RecordListFragment();
                    currentTag = "RECORD_FRAGMENT_TAG";
                    currentPage = 2;
                    // Opening the records tab marks records as seen and removes the badge set in
                    // onResume.
                    preferences.edit().putBoolean("newRecord", false).apply();

                    bottomNav.removeBadge(item.getItemId());
                    break;
                }
            case R.id.navSetting:
                if (pushManager.getCurrentPush() != null) {
                    return false;
                }
                if (currentPage == 3) {
                    return false;
                } else {
                    currentFragment = new SettingsFragment();
                    currentTag = "SETTING_FRAGMENT_TAG";
                    currentPage = 3;
                    break;
                }
            // For any other id currentFragment and currentTag stay as they were, so the
            // replacement below puts back the current fragment type.
            default:
                break;
        }
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flMain, currentFragment, currentTag);
        fragmentTransaction.commit();
        return true;
    }

    /**
     * Defaults to false, so FLAG_SECURE is applied unless the user has turned screenshots on.
     */
    public static boolean isScreenshotAllowed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("SCREENSHOT", false);
    }
}
