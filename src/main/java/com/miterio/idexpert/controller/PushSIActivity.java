/*
 * Shows one pending push sign-in request, taken from the current push held in PushRecordStore, and
 * lets the user confirm or cancel it before a countdown runs out. onCreate sets up the singleton
 * stores and, depending on AuthManager settings, shows the request at once, after a PIN dialog, or
 * with a fingerprint prompt. Confirm and cancel from the buttons, a fingerprint match, failed PINs
 * or an unknown profile all go through sendRequest. Its success callback saves the status kept in
 * lastAction and plays the result animation. While the current push stays set, back is blocked,
 * and clearing it ends the flow.
 */
package com.miterio.idexpert.controller;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.storage.AuthManager;
import app.storage.ProfileStore;
import app.storage.PushHistory;
import app.storage.PushRecordStore;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.data.PushData;
import com.miterio.idexpert.model.util.DelayedTask;
import com.miterio.idexpert.model.util.FingerprintAuthenticator;
import com.miterio.idexpert.model.util.FingerprintListener;
import com.miterio.idexpert.model.util.JsonRequestTask;
import com.miterio.idexpert.model.util.LocationHelper;
import com.miterio.idexpert.model.util.PushRegistrar;
import com.miterio.idexpert.model.util.ResultListener;
import com.miterio.idexpert.model.view.CheckView;
import com.miterio.idexpert.model.view.DialogHelper;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONObject;

public class PushSIActivity extends AppCompatActivity implements View.OnClickListener, ResultListener, FingerprintListener {
    private Button yesButton, noButton, fingerNoButton;
    private TextView titleView, validTimeView, messageView, validTitleView;
    private TextView pressFingerTitleView;
    private CheckView confirmCheckView;
    private ImageView timeImage, pressFingerImage;
    private ProgressBar loadingBar;
    /**
     * Holds "confirm" or "cancel". It is set just before each sendRequest call and read by
     * submitResult only after the server replies successfully.
     */
    private String lastAction;
    private AuthManager securityStore;
    private PushRecordStore pushStore;
    private ProfileStore profileStore;
    /**
     * Starts from pushData.currentTime() in showPushData and is lowered by one on each tick of
     * tickRunnable.
     */
    private int remainingSeconds = 0;
    private Profile currentProfile;
    private PushHistory pushHistory;
    /**
     * Read from the "inApp" extra, which defaults to true; only when it is false does the screen
     * close itself 1.5 seconds after a result.
     */
    private boolean inApp;
    private Dialog pinDialog;
    private PushData pushData;
    private FingerprintAuthenticator fingerprintAuth;
    private DelayedTask countdownTimer;
    private DialogHelper dialogs;
    private Location location;
    /**
     * Counts PIN retries left after the current failure. Trace: on the first wrong PIN the message
     * shows 2, and OK lowers it to 1. The second shows 1, and OK lowers it to 0. A third failure,
     * at 0, sends a cancel, so three wrong PINs are allowed in total.
     */
    private int pinAttemptsLeft = 2;
    /**
     * Countdown step, run through countdownTimer and rescheduled one second later each time.
     * Example: with remainingSeconds at 3 the screen shows 2, 1 and 0 a second apart, and the next
     * tick sees 0 and times out. On timeout it stops the timer, closes any PIN dialog, reports the
     * timeout and clears the current push, so back works again and onResume would redirect. It
     * then shows a message whose button closes the screen.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (remainingSeconds <= 0) {
                countdownTimer.cancel();
                if (securityStore.isPinRequired() && pinDialog != null) {
                    pinDialog.dismiss();
                }
                pushData.sendTimeoutNoAction();
                pushStore.setCurrentPush(null);
                dialogs.showMessage(R.string.record_status_timeout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            } else {
                remainingSeconds--;
                validTimeView.setText("" + remainingSeconds);
                countdownTimer.startDelayed(1000L);
            }
        }
    };

    /**
     * Used when no stored profile matches the push serial. It stops any fingerprint prompt and
     * shows an alert whose button sends the cancel request.
     */
    private void cancelVerification() {
        if (securityStore.isFingerprintEnabled()) {
            fingerprintAuth.cancelAuthentication();
        }
        dialogs.showAlert(R.string.match_failed_title, R.string.match_failed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel push.
                lastAction = "cancel";
                sendRequest(pushData.getUrl(), pushData.cancelData());
                dialogInterface.dismiss();
            }
        }, false);
    }

    /**
     * A new authenticator is built on every call (from showPushData and onResume), with this
     * activity as listener. Results come back through onSucceeded, onFailed, onHelp and onError.
     * The prompt only starts when the device reports fingerprint as available.
     */
    private void startFingerprint() {
        fingerprintAuth = new FingerprintAuthenticator(this);
        fingerprintAuth.setListener(this);
        if(fingerprintAuth.isFingerprintAvailable()) {
            fingerprintAuth.setCallbackEnabled(true);
            String title = pushData.getTitle(this);
            String message = pushData.getMessage();
            fingerprintAuth.startAuthentication(title, message, false);
        }
    }

    private void onPinFailed() {
        // Once the retries are used up, the push is answered as cancelled instead of showing the
        // dialog again.
        if (pinAttemptsLeft == 0) {
            lastAction = "cancel";
            sendRequest(pushData.getUrl(), pushData.cancelData());
        } else {
            String message = getResources().getString(R.string.verify_failed_time, pinAttemptsLeft);
            dialogs.showMessage(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pinAttemptsLeft--;
                    // Shows the same dialog again, so the PIN field keeps whatever the user last
                    // typed.
                    pinDialog.show();
                }
            });
        }
    }

    /**
     * Waits 1.5 seconds and then closes only screens opened from outside the app; when opened
     * in-app the screen stays open.
     */
    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!inApp) {
                    finish();
                }
            }
        }, 1500);
    }

    private void bindViews() {
        yesButton = findViewById(R.id.btnYes);
        noButton = findViewById(R.id.btnNo);
        fingerNoButton = findViewById(R.id.btnFingerNo);
        titleView = findViewById(R.id.tvTitle);
        validTimeView = findViewById(R.id.tvValidTime);
        messageView = findViewById(R.id.tvMsg);
        confirmCheckView = findViewById(R.id.cvConfirm);
        timeImage = findViewById(R.id.imgTime);
        validTitleView = findViewById(R.id.tvValidTitle);
        pressFingerImage = findViewById(R.id.ivPressFinger);
        pressFingerTitleView = findViewById(R.id.tvPressFingerTitle);
        loadingBar = findViewById(R.id.pbLoading);

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        fingerNoButton.setOnClickListener(this);
    }

    /**
     * Each singleton is given this context through init before any other use here. The push token
     * is also registered in the background, and when that succeeds the push ids of all stored
     * profiles are synced; nothing here waits for it.
     */
    private void initStores() {
        pushStore = PushRecordStore.getInstance();
        pushStore.init(this);
        profileStore = ProfileStore.getInstance();
        profileStore.init(this);
        securityStore = AuthManager.getInstance();
        securityStore.init(this);
        pushHistory = PushHistory.getInstance();
        pushHistory.init(this);

        final PushRegistrar registrar = new PushRegistrar(this);
        registrar.registerPushToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                registrar.syncPushIds(profileStore.getProfiles());
            }
        });
    }

    /**
     * Also finishes this screen, so it is not left under MainActivity.
     */
    private void goToMainActivity() {
        Intent goToMainActivity = new Intent(this, MainActivity.class);
        startActivity(goToMainActivity);
        finish();
    }

    /**
     * The positive button treats a blank PIN, or one shorter than 4 characters, as a failed
     * attempt without calling checkPin. Only a PIN that checkPin accepts leads on to showPushData.
     * The negative button answers the push as cancelled.
     */
    private void showPinDialog() {
        if (pushData == null) {
            goToMainActivity();
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_enable_fingerprint, null);
        final EditText pinInput = contentView.findViewById(R.id.etPin);
        pinDialog = dialogs.createDialog(R.string.pin_push, contentView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel.
                        lastAction = "cancel";
                        sendRequest(pushData.getUrl(), pushData.cancelData());
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Confirm.
                        String pin = pinInput.getText().toString().trim();
                        if (pin.equals("")) {
                            onPinFailed();
                            return;
                        }
                        if (pin.length() < 4) {
                            onPinFailed();
                            return;
                        }

                        // confirm
                        if (securityStore.checkPin(pin)) {
                            showPushData();
                        } else {
                            onPinFailed();
                        }
                        break;
                }
            }
        });
        pinDialog.show();
    }

    private void cancelNotifications() {
        // getSystemService(Class) exists from API 23 on, so older devices skip this. cancelAll
        // removes every notification this app has posted, not only the one for this push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.cancelAll();
        }
    }

    /**
     * Fills in the request, refuses one that was already answered, and logs it in history. It may
     * upload earlier failed records, switches to fingerprint mode when enabled, and links the
     * matching profile to the push URL before starting the countdown.
     */
    private void showPushData() {
        titleView.setText(pushData.getTitle(this));
        messageView.setText(pushData.getLocalizable(this, true));

        // check if we verify manually
        pushHistory = PushHistory.getInstance();
        pushHistory.init(this);
        PushData oldPush = pushHistory.findRecord(pushData);
        // A record already in history with any status other than "timeout" means the request was
        // answered before. The screen hides the answer controls and ends, while a timed-out record
        // may be answered again.
        if (oldPush != null && !oldPush.getStatus().equals("timeout")) {
            // This push is already checked.
            yesButton.setVisibility(View.INVISIBLE);
            noButton.setVisibility(View.INVISIBLE);
            timeImage.setVisibility(View.INVISIBLE);
            validTitleView.setVisibility(View.INVISIBLE);

            dialogs.showMessage(R.string.this_push_has_been_manually_verified, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    pushStore.setCurrentPush(null);
                    finishDelayed();
                    dialogInterface.dismiss();
                }
            });
            return;
        }
        pushHistory.addRecord(pushData);

        // 發送失敗的紀錄
        PushData latestLog = pushHistory.getLatestRecord();
        // Earlier records are uploaded only when the latest history record belongs to a different
        // pgId. Records returned by the server are then merged back into history.
        if (latestLog != null && !latestLog.getPgId().equals(pushData.getPgId())) {
            pushStore.uploadFailedPushes(latestLog, profileStore.getProfiles(), new JsonRequestTask.SuccessCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    pushHistory.importRecords(result);
                }
            });
        }

        // The fingerprint prompt replaces the yes/no buttons with its own cancel button, but only
        // while the push has not expired.
        if (securityStore.isFingerprintEnabled() && !pushData.isTimeout()) {
            // 啟用指紋
            startFingerprint();
            yesButton.setVisibility(View.INVISIBLE);
            noButton.setVisibility(View.INVISIBLE);
            pressFingerImage.setVisibility(View.VISIBLE);
            pressFingerTitleView.setVisibility(View.VISIBLE);
            fingerNoButton.setVisibility(View.VISIBLE);
        }

        currentProfile = profileStore.findProfileBySn(pushData.getSn());
        // Without a profile for this serial number there is no push key to confirm with, so the
        // request is cancelled.
        if (currentProfile == null) {
            cancelVerification();
        } else {
            currentProfile.setPgUrl(pushData.getUrl());
            profileStore.updateProfile(currentProfile);

            // Update enable push if needed.
            if (!currentProfile.isEnablePush() && currentProfile.isSandEnablePush()) {
                currentProfile.setEnablePush(true);
                profileStore.updateProfile(currentProfile);
            }
        }

        remainingSeconds = pushData.currentTime();
        countdownTimer = new DelayedTask(tickRunnable);
        // post runs the first tick straight away, so the first number shown is already one lower
        // than currentTime().
        countdownTimer.post();
    }

    /**
     * Reached only from the success callback in sendRequest, so a status is saved only after the
     * server accepts the answer.
     */
    private void submitResult() {
        saveStatus(lastAction);
        showResult(lastAction);
    }

    @Override
    public void onBackPressed() {
        // Back is blocked until the push is answered or times out, since either clears the current
        // push.
        if (pushStore.getCurrentPush() != null) {
            // prevent back
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnYes:
                // Confirm push.
                lastAction = "confirm";
                // The confirm body carries the matched profile's push key and the location read in
                // onCreate or after the permission result.
                sendRequest(pushData.getUrl(), pushData.confirmData(currentProfile.getPushKey(), location));
                break;
            case R.id.btnNo:
                // Cancel push.
                lastAction = "cancel";
                sendRequest(pushData.getUrl(), pushData.cancelData());
                break;
            case R.id.btnFingerNo:
                // Cancel when pressing fingerprint.
                fingerprintAuth.cancelAuthentication();
                lastAction = "cancel";
                sendRequest(pushData.getUrl(), pushData.cancelData());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays when
        // screenshots are turned off in MainActivity.
        if (!MainActivity.isScreenshotAllowed(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_push_si);

        dialogs = new DialogHelper(this);
        location = LocationHelper.getLastLocation(this);

        bindViews();
        initStores();

        // With no current push nothing is shown here; onResume then sends the user to
        // MainActivity.
        if (pushStore.getCurrentPush() != null) {
            pushData = pushStore.getCurrentPush();
            Intent intent = getIntent();
            inApp = intent.getBooleanExtra("inApp", true);
            try {
                // Fingerprint takes priority over PIN. The PIN dialog appears only when a PIN is
                // required and not yet verified, and the message is shown behind it while the user
                // types.
                if (securityStore.isFingerprintEnabled()) {
                    securityStore.startSession();
                    showPushData();
                } else if (securityStore.isPinRequired() && !securityStore.isPinVerified()) {
                    messageView.setText(Html.fromHtml(pushData.getMessage()));
                    showPinDialog();
                } else {
                    showPushData();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The prompt is cancelled and its callbacks turned off while paused, and onResume starts a
        // fresh one.
        if (securityStore.isFingerprintEnabled()) {
            if(fingerprintAuth != null) {
                fingerprintAuth.cancelAuthentication();
                fingerprintAuth.setCallbackEnabled(false);
            }
        }
        // Clearing the verified flag means a later launch of this screen asks for the PIN again.
        if (securityStore.isPinVerified()) {
            securityStore.setPinVerified(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location is read again only for the fine-location request code, and only when its
        // first result was granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Location permission request.
            if (requestCode == Constants.ACCESS_FINE_LOCATION) {
                location = LocationHelper.getLastLocation(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pushStore.getCurrentPush() != null) {
            // Not for a push that no profile matches: cancelVerification stopped its prompt.
            if (securityStore.isFingerprintEnabled() && currentProfile != null) {
                startFingerprint();
            }
        } else {
            goToMainActivity();
        }
    }

    /**
     * The check time, in epoch milliseconds, and the status are set on pushData in every case.
     * Updating history, removing the push and clearing the current push happen only when no PIN is
     * required or the PIN was verified. Afterwards the verified flag is reset, so the next push
     * asks for the PIN again.
     */
    private void saveStatus(String status) {
        long now = new Date().getTime();
        pushData.setCheckTime(now);
        pushData.setStatus(status);
        if (!securityStore.isPinRequired() || securityStore.isPinVerified()) {
            pushHistory.updateRecord(pushData);
            pushStore.removePush(pushData);
            pushStore.setCurrentPush(null);
            if (securityStore.isPinRequired() && securityStore.isPinVerified()) {
                securityStore.setPinVerified(false);
            }
        }
    }

    // Hides the loading indicator once the request has finished.
    @Override
    public void onRequestFinished() {
        loadingBar.setVisibility(View.GONE);
        loadingBar.setIndeterminate(false);
    }

    /**
     * The push is stored as "timeout", but the red cancel animation is shown.
     */
    @Override
    public void onHttpError() {
        dialogs.showMessage(R.string.push_request_timeout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveStatus("timeout");
                showResult("cancel");
            }
        }, false);
    }

    @Override
    public void onError(int errorCode, CharSequence errString) {
        // An error code of -1 and FINGERPRINT_ERROR_CANCELED are left unshown, since this activity
        // cancels its own prompt in several places. Any other error text replaces the prompt
        // title.
        if (errorCode == -1 || errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            // ignore
        } else {
            pressFingerTitleView.setText(errString);
        }
    }

    /**
     * Any status other than "cancel" gets the green check animation. When fingerprint is enabled
     * its callbacks are turned off, and the screen closes after 1.5 seconds unless it was opened
     * in-app.
     */
    private void showResult(String status) {
        confirmCheckView.setVisibility(View.VISIBLE);
        if (status.equals("cancel")) {
            confirmCheckView.setCheckColor(getResources().getColor(R.color.cancel_red, null));
            confirmCheckView.animateCancel();
        } else {
            confirmCheckView.setCheckColor(getResources().getColor(R.color.confirm_green, null));
            confirmCheckView.animateCheckIn();
        }
        if (securityStore.isFingerprintEnabled()) {
            fingerprintAuth.setCallbackEnabled(false);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!inApp) {
                    finish();
                }
            }
        }, 1500);
    }

    @Override
    public void onFailed(String data) {
        pressFingerTitleView.setText(data);
    }

    /**
     * Hides every answer control and stops the countdown, so neither a second answer nor a timeout
     * can happen while the request is in flight. Errors come back through onHttpError,
     * onServerError, onParseError and onEmptyResult, which use the "code" and "message" keys.
     * onRequestFinished hides the loading bar. Notifications are cleared as soon as the request
     * starts.
     */
    private void sendRequest(String url, String postData) {
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.setIndeterminate(true);

        yesButton.setVisibility(View.INVISIBLE);
        noButton.setVisibility(View.INVISIBLE);
        timeImage.setVisibility(View.INVISIBLE);
        validTitleView.setVisibility(View.INVISIBLE);
        validTimeView.setVisibility(View.INVISIBLE);
        pressFingerImage.setVisibility(View.INVISIBLE);
        pressFingerTitleView.setVisibility(View.INVISIBLE);
        fingerNoButton.setVisibility(View.INVISIBLE);

        if (countdownTimer != null) countdownTimer.cancel();

        JsonRequestTask task = new JsonRequestTask(url, postData, "code", "message", PushSIActivity.this, new JsonRequestTask.SuccessCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                submitResult();
                pushHistory.importRecords(result);
            }
        });
        task.execute();
        cancelNotifications();
    }

    @Override
    public void onParseError(String errMsg) {
        // Ignore this error.
    }

    @Override
    public void onServerError(int code, String errMsg) {
        // Joins the code and message with a full-width colon; for example, code 500 with message
        // "busy" becomes "500：busy", and a null message leaves only "500".
        String text = String.valueOf(code);
        if (errMsg != null) {
            text += "：" + errMsg;
        }
        dialogs.showMessage(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A server error is saved and shown as a cancel.
                saveStatus("cancel");
                showResult("cancel");
                dialogInterface.dismiss();
            }
        });
    }

    @Override
    public void onHelp(int errorCode, CharSequence errString) {
        pressFingerTitleView.setText(errString);
    }

    @Override
    public void onSucceeded(FingerprintManager.AuthenticationResult result) {
        // A match confirms the push just as the yes button does, after stopping the prompt.
        fingerprintAuth.cancelAuthentication();

        lastAction = "confirm";
        sendRequest(pushData.getUrl(), pushData.confirmData(currentProfile.getPushKey(), location));
    }

    @Override
    public void onEmptyResult() {
        // Ignore this error.
    }
}
