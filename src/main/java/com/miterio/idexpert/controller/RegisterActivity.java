/*
 * Lets the user add a profile by scanning a QR code or typing an input key, then reports each
 * outcome from a ProfileActivator through dialogs. Until a permission flag is stored, onCreate
 * first opens PermissionActivity, and that screen's result comes back through onActivityResult to
 * run initScreen. initScreen loads the profile store, binds views and shows a device ID derived
 * from a stored value or the Android ID. Scanned or typed content goes to the activator, and
 * handleRegisterResult and handleRegisterError map its ResultCode to alerts. The activator's later
 * callbacks (server, HTTP, empty result, completion) arrive through the two listener interfaces.
 */
package com.miterio.idexpert.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.util.ConnectivityUtil;
import com.miterio.idexpert.model.util.DigestUtil;
import com.miterio.idexpert.model.util.HexUtil;
import com.miterio.idexpert.model.util.LocationHelper;
import com.miterio.idexpert.model.util.ProfileActivator;
import com.miterio.idexpert.model.util.PushRegistrar;
import com.miterio.idexpert.model.util.ResultCode;
import com.miterio.idexpert.model.util.ResultListener;
import com.miterio.idexpert.model.view.DialogHelper;
import app.storage.ProfileStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

// Screen for registering a profile by QR code or input key.
public class RegisterActivity extends AppCompatActivity implements ResultListener, ProfileActivator.ActivationCallback {

    /**
     * View references filled by bindViews; they stay null until initScreen runs, so listeners and
     * setText calls must come after it.
     */
    private ImageButton backButton;
    private ImageButton qrCodeButton;
    private TextView deviceIdText;
    private TextView tryMsgText;
    private ProgressBar loadingBar;
    private Button inputIkButton;
    private ImageView logoImage;

    /**
     * Shared profile store singleton, initialised in initScreen; onBackPressed reads its profile
     * list.
     */
    private ProfileStore profileStore;
    /**
     * Counts consecutive QR payloads that failed JSON decoding; handleRegisterResult resets it on
     * any other result.
     */
    private int parseErrorCount = 0;
    private DialogHelper dialogs;
    /**
     * Created in onCreate only when permissions were already recorded; on the permission path it
     * is created lazily before use, which is why the input handlers check for null.
     */
    private ProfileActivator registerService;
    /**
     * Hex text concatenated between two string resources and converted to the key bytes that both
     * input-key branches pass to the activator.
     */
    private String appKey = "10C62D197391D49F42EF34";
    /**
     * Last known location, read in initScreen and refreshed when fine location is granted; only
     * the long input-key branch hands it to the activator.
     */
    private Location location;
    /**
     * Default shared preferences, set in onCreate before anything reads them; they hold the
     * permission flag, checkId and PREF_DEVICE_ID.
     */
    private SharedPreferences prefs;
    /**
     * Records which input the user last used so a retried push-token fetch reopens the same one:
     * any IK dialog button sets it true, and every scanner result resets it to false.
     */
    private boolean ikInputShown = false;
    /**
     * Logo tap counter, reset to zero after each tenth tap.
     */
    private int tapCount = 0;

    /**
     * Shared dismiss handler for most error alerts: before closing the dialog it calls
     * confirmActivation on the activator when one exists, so dismissing such an alert also
     * notifies the activator.
     */
    DialogInterface.OnClickListener dismissListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (registerService != null) {
                        registerService.confirmActivation();
                    }
                    dialog.dismiss();
                }
            };

    /**
     * Shows a one-field dialog and routes the trimmed key by length. Empty shows ik_error, and up
     * to 11 characters is treated as a serial and activated at once. From 12 to 32 characters, an
     * odd length or more than 2048 shows ik_length_error, and any other key goes to
     * decryptAndActivate. For example, a 40-character key passes every check and is decrypted,
     * while a 33-character key fails as odd.
     */
    private void showIkInputDialog() {
        View view =
                LayoutInflater.from(this).inflate(R.layout.dialog_input_ik, null);
        EditText ikInput = view.findViewById(R.id.etIk);
        dialogs.createViewDialog(
                        R.string.input_ik,
                        view,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set for every button, not only the positive one, so a later
                                // push-token retry reopens this dialog instead of the scanner.
                                ikInputShown = true;
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    String ik = ikInput.getText().toString().trim();
                                    if (ik.length() == 0) {
                                        dialog.dismiss();
                                        showMessage(R.string.ik_error);
                                        return;
                                    }
                                    if (registerService == null) {
                                        registerService = new ProfileActivator(RegisterActivity.this);
                                    }
                                    // Short keys are upper-cased and their result is already an
                                    // activation code, so they skip handleRegisterResult's decode
                                    // handling.
                                    if (ik.length() <= 11) {
                                        handleRegisterError(
                                                registerService.activateFromSerial(
                                                        ik.toUpperCase(),
                                                        HexUtil.hexToBytes(
                                                                getString(R.string.aksdjf)
                                                                        + appKey
                                                                        + getString(R.string.vrni))));
                                    } else if (ik.length() % 2 != 0
                                            || ik.length() <= 32
                                            || ik.length() > 2048) {
                                        showMessage(R.string.ik_length_error);
                                    } else {
                                        // Only this branch attaches the location to the activator
                                        // before decrypting.
                                        registerService.setLocation(location);
                                        // The raw key is passed as content so a JSON decode
                                        // failure is counted and reported by handleQrParseError,
                                        // just like a bad scan.
                                        handleRegisterResult(
                                                registerService.decryptAndActivate(
                                                        HexUtil.hexToBytes(
                                                                getString(R.string.aksdjf)
                                                                        + appKey
                                                                        + getString(R.string.vrni)),
                                                        ik),
                                                ik);
                                    }
                                }
                                // Reached on every path except the empty-key return, including
                                // after the length-error alert is shown.
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Launches the ZXing scanner for QR codes only, on camera 0 with beep and barcode image off;
     * the scanned text returns through onActivityResult.
     */
    private void startQrScan() {
        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(new String[] {"QR_CODE"});
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    /**
     * Records a synthetic exception in Crashlytics so a report is sent, and confirms with a toast.
     */
    private void uploadLog() {
        FirebaseCrashlytics.getInstance().recordException(new Exception("Upload Log"));
        Toast.makeText(this, "Upload Log", Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        hideBackIfNoProfiles();
        setClickListeners();
    }

    private void setClickListeners() {
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        qrCodeButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        startQrScan();
                    }
                });

        inputIkButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showIkInputDialog();
                    }
                });

        // Ten taps on the logo upload a log report.
        logoImage.setOnClickListener(v -> {
            tapCount++;
            if (tapCount == 10) {
                uploadLog();
                tapCount = 0;
            }
        });

        // Tapping the hint text opens the support page in an external viewer.
        tryMsgText.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example"));
            startActivity(intent);
        });
    }

    private boolean isNetworkAvailable() {
        return ConnectivityUtil.isNetworkAvailable(this);
    }

    /**
     * Fills the view fields first and then calls initViews, so the listener setup sees non-null
     * views.
     */
    private void bindViews() {
        backButton = findViewById(R.id.ibBack);
        qrCodeButton = findViewById(R.id.ibQRCode);
        deviceIdText = findViewById(R.id.tvDeviceID);
        loadingBar = findViewById(R.id.pbLoading);
        inputIkButton = findViewById(R.id.btnInputIk);
        logoImage = findViewById(R.id.ivLogo);
        tryMsgText = findViewById(R.id.tvTryMsg);
        initViews();
    }

    /**
     * Gets the singleton store and initialises it with this context before any profile lookup.
     */
    private void initProfileStore() {
        profileStore = ProfileStore.getInstance();
        profileStore.init(this);
    }

    /**
     * Requests a push token, and on success reopens the input the user last used so registration
     * can be retried; the token value itself is not used here.
     */
    private void fetchPushToken() {
        Task<String> task = new PushRegistrar(RegisterActivity.this).registerPushToken();
        task.addOnSuccessListener(
                new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        if (ikInputShown) {
                            showIkInputDialog();
                        } else {
                            startQrScan();
                        }
                    }
                });

        task.addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The alert appends a code to fcm_failed: (-1) for SERVICE_NOT_AVAILABLE,
                        // the exception's localized message otherwise, or (unknown) when there is
                        // none.
                        String message = getString(R.string.fcm_failed);
                        if (e.getLocalizedMessage() != null) {
                            if (e.getLocalizedMessage().equals("SERVICE_NOT_AVAILABLE")) {
                                message = message + "(-1)";
                            } else {
                                message = message + "(" + e.getLocalizedMessage() + ")";
                            }
                        } else {
                            message = message + "(unknown)";
                        }
                        dialogs.showTextAlert(message, null);
                    }
                });
    }

    /**
     * Hides the back button when the caller passed profileListIsEmpty set to true.
     */
    private void hideBackIfNoProfiles() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("profileListIsEmpty", false)) {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the store, dialogs and views, then shows the device ID, and runs either from
     * onCreate or after PermissionActivity returns. A stored value of up to 11 characters is shown
     * as is, a longer one is replaced by its 10-character code and saved, and with no stored value
     * one is generated.
     */
    private void initScreen() {
        initProfileStore();
        dialogs = new DialogHelper(this);
        bindViews();
        String deviceId = prefs.getString("PREF_DEVICE_ID", null);
        if (deviceId != null && !deviceId.equals("")) {
            // A stored value longer than 11 characters is converted to the short device ID code.
            if (deviceId.length() > 11) {
                deviceId = computeDeviceIdCode(deviceId);
                prefs.edit().putString("PREF_DEVICE_ID", deviceId).apply();
            }
            // Values shown unchanged must be at least 5 characters long, because formatDeviceId
            // splits after the fifth.
            deviceIdText.setText(formatDeviceId(deviceId));
        } else {
            generateDeviceId();
        }
        // Location is read last, after views and store are ready; the permission callback can
        // refresh it later.
        location = LocationHelper.getLastLocation(this);
    }

    /**
     * Closing through finish, as onComplete and the back button do, plays the slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    /**
     * Handles two sources. The permission screen's request code re-runs initScreen; any other
     * result goes to ZXing's parser, which returns null for results that are not its own, so they
     * fall through to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.RESULIT_CHECKED_ACTIVITY) {
            initScreen();
            return;
        }
        // Clearing this makes a later push-token retry reopen the scanner.
        ikInputShown = false;
        com.google.zxing.integration.android.IntentResult result =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents mean the scan was cancelled.
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancel", Toast.LENGTH_SHORT).show();
            } else {
                String code = result.getContents();
                // The activator may not exist yet when onCreate took the permission path.
                if (registerService == null) {
                    registerService = new ProfileActivator(this);
                }
                handleRegisterResult(registerService.parseProfile(code), code);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After the default back handling, a missing or empty profile list sets the result to canceled
     * and finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (profileStore.getProfiles() == null || profileStore.getProfiles().size() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Sets FLAG_SECURE, which blocks screenshots, unless MainActivity allows them. Until the
     * READ_DONE_PERMISSION preference is true, the permission screen is started and setup waits
     * for its result; otherwise the activator is created and the screen is initialised directly.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (!MainActivity.isScreenshotAllowed(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_register);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("READ_DONE_PERMISSION", false)) {
            Intent intent = new Intent(this, PermissionActivity.class);
            this.startActivityForResult(intent, Constants.RESULIT_CHECKED_ACTIVITY);
            return;
        }
        registerService = new ProfileActivator(this);
        initScreen();
    }

    /**
     * Only the first grant result is checked; a granted fine-location request refreshes the stored
     * location, and other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case Constants.ACCESS_FINE_LOCATION: // Location
                    location = LocationHelper.getLastLocation(this);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Derives the device ID from checkId, which is read from the Android ID once and cached in
     * preferences so later runs hash the same input. The 10-character result is saved under
     * PREF_DEVICE_ID and displayed.
     */
    public void generateDeviceId() {
        String checkId = prefs.getString("checkId", null);
        if (checkId == null) {
            checkId = Settings.Secure.getString(getContentResolver(), "android_id");
            prefs.edit().putString("checkId", checkId).apply();
        }

        String deviceIdCode = computeDeviceIdCode(checkId);

        prefs.edit().putString("PREF_DEVICE_ID", deviceIdCode).apply();
        deviceIdText.setText(formatDeviceId(deviceIdCode));
    }

    private void showMessage(int messageId) {
        dialogs.showAlert(
                messageId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Content containing an app-store link gets not_correct_qr_code without touching the counter.
     * Other content increments it, showing dataParseError for the first two failures and
     * dataParseError3times from the third on.
     */
    private void handleQrParseError(String content) {
        if (content.contains("itunes.apple.com") || content.contains("play.google.com")) {
            dialogs.showAlert(R.string.not_correct_qr_code, dismissListener);
        } else {
            parseErrorCount++;
            if (parseErrorCount < 3) {
                dialogs.showAlert(R.string.dataParseError, dismissListener);
            } else {
                dialogs.showAlert(R.string.dataParseError3times, dismissListener);
            }
        }
    }

    /**
     * The activator reports parse errors as text; they appear in a confirm dialog that uses
     * dismissListener.
     */
    @Override
    public void onParseError(String error) {
        dialogs.showConfirm(error, dismissListener);
    }

    /**
     * Stops the progress indicator once the activator's request ends, whatever the outcome.
     */
    @Override
    public void onRequestFinished() {
        this.loadingBar.setVisibility(View.GONE);
        this.loadingBar.setIndeterminate(false);
    }

    /**
     * After a timeout, pressing the alert button asks the activator to resume its pending work.
     */
    @Override
    public void onHttpError() {
        dialogs.showAlert(
                R.string.push_request_timeout,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        registerService.resumePending();
                    }
                });
    }

    /**
     * Same retry path as onHttpError, with a no-response message.
     */
    @Override
    public void onEmptyResult() {
        dialogs.showAlert(
                R.string.register_no_response,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        registerService.resumePending();
                    }
                });
    }

    /**
     * Inserts a dash after the fifth character, so 0123456787 becomes 01234-56787. It sets that as
     * the Crashlytics user ID and wraps it in the deviceid string resource.
     */
    private String formatDeviceId(String deviceId) {
        String formatId = deviceId.substring(0, 5) + "-" + deviceId.substring(5);
        FirebaseCrashlytics.getInstance().setUserId(formatId);
        return getResources().getString(R.string.deviceid, formatId);
    }

    /**
     * A JSON decode failure goes to the retry counter, VALUE_IS_EMPTY shows a parse error, and
     * PUSH_ID_NIL offers a retry that fetches a push token. DECODE_SUCCESS proceeds to activation,
     * passing whether the network is up, and hands the result to handleRegisterError. Any other
     * code shows Register_failed with its numeric code.
     */
    private void handleRegisterResult(ResultCode resultCode, String content) {
        if (resultCode == ResultCode.DECODE_JSON_FAILED) {
            handleQrParseError(content);
            return;
        }
        // Any result other than a JSON failure ends the run of consecutive failures.
        parseErrorCount = 0;
        switch (resultCode) {
            case VALUE_IS_EMPTY:
                showMessage(R.string.dataParseError);
                break;
            case PUSH_ID_NIL:
                dialogs.showActionAlert(
                        R.string.get_pushid_failed, R.string.try_again,
                        (dialog, which) -> {
                            fetchPushToken();
                            dialog.dismiss();
                        },
                        true);
                break;
            default:
                if (resultCode == ResultCode.DECODE_SUCCESS) {
                    handleRegisterError(registerService.activate(isNetworkAvailable()));
                } else {
                    String errorCode =
                            getResources().getString(R.string.error_code, resultCode.getCode());
                    dialogs.showTitledAlert(
                            getString(R.string.Register_failed),
                            errorCode,
                            null,
                            false);
                }
                break;
        }
    }

    /**
     * NO_ERROR shows nothing here, and known codes get specific messages. NOT_INTERNET uses
     * dismissListener so the activator is notified; every other code shows Register_failed with
     * its number.
     */
    private void handleRegisterError(ResultCode resultCode) {
        if (resultCode != ResultCode.NO_ERROR) {
            switch (resultCode) {
                case NO_MATCH:
                    showMessage(R.string.device_no_match);
                    break;
                case DUPLICATE_SN:
                    showMessage(R.string.sn_is_the_same);
                    break;
                case NOT_INTERNET:
                    dialogs.showAlert(
                            R.string.open_internet_connection, dismissListener);
                    break;
                case IK_ERROR:
                    showMessage(R.string.ik_error2);
                    break;
                default:
                    String errorCode =
                            getResources().getString(R.string.error_code, resultCode.getCode());
                    dialogs.showTitledAlert(
                            getString(R.string.Register_failed),
                            errorCode,
                            null,
                            false);
                    break;
            }
        }
    }

    /**
     * Builds a 10-hex-digit code with a base-16 check digit. The first 10 digest bytes become 20
     * hex characters, and only the last 10, from bytes 5 to 9, are used. Over the first 9 of
     * those, characters at even positions are doubled, values above 15 are reduced by 15, and the
     * results are summed.
     */
    private String computeDeviceIdCode(String checkId) {
        byte[] digest = DigestUtil.digest(checkId.getBytes(), 1);
        byte[] bytes = new byte[10];
        System.arraycopy(digest, 0, bytes, 0, 10);
        char[] chars = HexUtil.bytesToHex(bytes).substring(10).toCharArray();
        long sum = 0;
        for (int i = 0; i < chars.length - 1; i++) {
            long value;
            if (i % 2 == 0) {
                value = HexUtil.hexDigitValue(chars[i]) * 2L;
            } else {
                value = HexUtil.hexDigitValue(chars[i]);
            }
            if (value > 15) {
                value = value - 15;
            }
            sum += value;
        }
        // Check digit stored in the low nibble of the last byte.
        sum = (16 - sum % 16) % 16;
        // Keeps the high nibble of byte 9, the ninth character, and replaces only the low nibble,
        // the tenth.
        bytes[9] = (byte) ((bytes[9] & 0xF0) | sum);
        // Bytes 5 to 9 are exactly the 10 characters checked above, returned in upper case.
        byte[] subBytes = new byte[5];
        System.arraycopy(bytes, 5, subBytes, 0, 5);
        return HexUtil.bytesToHex(subBytes).toUpperCase();
    }

    /**
     * Codes 66003 and 66203 use local message strings, and any other code shows the server's text.
     * The numeric code is the title, and dismissing goes through dismissListener.
     */
    @Override
    public void onServerError(int errCode, String errorMsg) {
        String code = String.valueOf(errCode);
        switch (errCode) {
            case 66003:
                dialogs.showTitledAlert(code, getString(R.string.error_66003), dismissListener, false);
                break;

            case 66203:
                dialogs.showTitledAlert(code, getString(R.string.error_66203), dismissListener, false);
                break;

            default:
                dialogs.showTitledAlert(code, errorMsg, dismissListener, false);
                break;
        }
    }

    /**
     * Called by the activator when registration completes; it returns RESULT_OK to the caller and
     * closes.
     */
    @Override
    public void onComplete() {
        setResult(RESULT_OK);
        finish();
    }
}
