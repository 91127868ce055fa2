/*
 * Handles a registration link opened as an intent: it decodes the link's "data" query parameter
 * into a profile, shows the account and short SN, and on confirm activates that profile through
 * ProfileActivator. Each onResume first sends the user to PIN verification or the permission
 * screen if needed, and otherwise decodes the link again, so the decode reruns after returning
 * from either screen. Push token registration starts in onCreate, and a PUSH_ID_NIL decode result
 * offers a retry that fetches the token before decoding again. ProfileActivator reports progress,
 * errors and completion through the ResultListener and ActivationCallback methods, and most error
 * dialogs end the activity through dismissListener.
 */
package com.miterio.idexpert.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.storage.AuthManager;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.util.HexUtil;
import com.miterio.idexpert.model.util.ProfileActivator;
import com.miterio.idexpert.model.util.PushRegistrar;
import com.miterio.idexpert.model.util.ResultCode;
import com.miterio.idexpert.model.util.ResultListener;
import com.miterio.idexpert.model.view.DialogHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class URLRegisterActivity extends AppCompatActivity
        implements View.OnClickListener, ResultListener, ProfileActivator.ActivationCallback {

    private Button confirmButton, denyButton;
    private TextView infoText;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private AuthManager authManager;
    private DialogHelper dialogHelper;
    private ProfileActivator registrationHelper;
    /**
     * Hex digits placed between two string resources in processRegisterLink; HexUtil.hexToBytes
     * turns the joined text into the bytes passed as the first argument of activateFromBase64.
     */
    private String appKey = "10C62D197391D49F42EF34";

    /**
     * Shared by dialogs that end the flow: it calls confirmActivation on the helper first, then
     * dismisses the dialog and finishes. The null check matters only before onCreate has created
     * registrationHelper.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (registrationHelper != null) {
                registrationHelper.confirmActivation();
            }
            dialog.dismiss();
            finish();
        }
    };

    /**
     * Unlike dismissListener, this closes the screen without calling confirmActivation.
     */
    private void showErrorDialog(int stringID) {
        dialogHelper.showMessage(stringID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * On API 23 and up, the active network must exist, have capabilities and use Wi-Fi, cellular,
     * Ethernet or Bluetooth transport. Older versions only require a connected active NetworkInfo.
     * The result goes to activate in onClick.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return false;
            }
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Not connected
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }
        }
        return true;
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Used only by the PUSH_ID_NIL retry dialog; on success it reruns processRegisterLink, so the
     * link is decoded again once a token exists.
     */
    private void fetchPushToken() {
        PushRegistrar pushRegistrar = new PushRegistrar(this);
        final Task<String> task = pushRegistrar.registerPushToken();
        task.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String string) {
                processRegisterLink();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                // getLocalizedMessage may return null, which showFcmError reports as "(unknown)".
                showFcmError(ex.getLocalizedMessage());
            }
        });
    }

    private void bindViews() {
        infoText = findViewById(R.id.tvInfo);
        confirmButton = findViewById(R.id.btnConfirm);
        denyButton = findViewById(R.id.btnDeny);
        progressBar = findViewById(R.id.pbLoading);
        confirmButton.setOnClickListener(this);
        denyButton.setOnClickListener(this);
    }

    /**
     * The intent must carry a data URI, since uri is dereferenced unchecked; a missing "data"
     * parameter reaches activateFromBase64 as null.
     */
    private void processRegisterLink() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        String data = uri.getQueryParameter("data");
        ResultCode code = registrationHelper.activateFromBase64(
                HexUtil.hexToBytes(getString(R.string.aksdjf) + appKey
                        + getString(R.string.vrni)), data);
        handleRegisterStatus(code);
    }

    /**
     * Starts token registration without waiting for its result, so the request is already running
     * before onResume first decodes the link.
     */
    private void initTokenService() {
        PushRegistrar pushRegistrar = new PushRegistrar(this);
        pushRegistrar.registerPushToken();
    }

    /**
     * Hides the spinner that the confirm click turned on.
     */
    @Override
    public void onRequestFinished() {
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
    }

    /**
     * The OK button calls resumePending instead of finishing, so the screen stays open for the
     * pending request.
     */
    @Override
    public void onHttpError() {
        dialogHelper.showMessage(R.string.push_request_timeout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registrationHelper.resumePending();
            }
        });
    }

    /**
     * Handled the same way as onHttpError, with a different message.
     */
    @Override
    public void onEmptyResult() {
        dialogHelper.showMessage(R.string.register_no_response, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registrationHelper.resumePending();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirm with a PIN set but not unlocked opens VerifyPINActivity; onActivityResult ignores
     * its result, and the following onResume checks isUnlocked again, so the user presses confirm
     * once more.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.btnConfirm) {
            if (authManager.isPinSet() && !authManager.isUnlocked()) {
                Intent intent = new Intent(this, VerifyPINActivity.class);
                startActivityForResult(intent, Constants.VERIFY_PIN);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                // NO_ERROR shows nothing here, and the spinner stays visible until
                // onRequestFinished.
                showStatusError(registrationHelper.activate(isNetworkAvailable()));
            }
        } else if (view.getId() == R.id.btnDeny) {
            closeScreen();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainActivity.isScreenshotAllowed(this)) {
            // FLAG_SECURE blocks screenshots and screen recording of this window unless
            // MainActivity allows them.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_url_register);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initTokenService();
        this.dialogHelper = new DialogHelper(this);
        // Must exist before onResume calls processRegisterLink, and bindViews must run before
        // handleRegisterStatus writes to the views.
        registrationHelper = new ProfileActivator(this);
        this.authManager = AuthManager.getInstance();
        this.authManager.addListener(this);
        bindViews();
    }

    protected void onResume() {
        super.onResume();
        if (authManager.isPinSet() && !authManager.isUnlocked()) {
            // Both the PIN and permission screens use the same request code; their results are not
            // read, and this method decides again on the next resume.
            startActivityForResult(new Intent(this, VerifyPINActivity.class), Constants.RESULIT_CHECKED_ACTIVITY);
        } else if (prefs.getBoolean("READ_DONE_PERMISSION", false)) {
            processRegisterLink();
        } else {
            startActivityForResult(new Intent(this, PermissionActivity.class), Constants.RESULIT_CHECKED_ACTIVITY);
        }
    }

    /**
     * NO_MATCH and DUPLICATE_SN close the screen without confirmActivation; NOT_INTERNET and any
     * other code go through dismissListener. For example, an unlisted code fills its numeric
     * getCode value into the data_error text.
     */
    private void showStatusError(ResultCode resultCode) {
        if (resultCode == ResultCode.NO_ERROR) {
            return;
        }
        switch (resultCode) {
            case NO_MATCH:
                showErrorDialog(R.string.device_no_match);
                break;
            case DUPLICATE_SN:
                showErrorDialog(R.string.sn_is_the_same);
                break;
            case NOT_INTERNET:
                dialogHelper.showMessage(R.string.open_internet_connection, dismissListener);
                break;
            default:
                String msg = getResources().getString(R.string.data_error, resultCode.getCode());
                dialogHelper.showMessage(getString(R.string.Register_failed), msg, dismissListener, false);
                break;
        }
    }

    @Override
    public void onParseError(String e) {
        // Shows the parser's text as is; closing the dialog ends the activity.
        dialogHelper.showError(e, dismissListener);
    }

    /**
     * Appends a suffix to the fcm_failed text: "SERVICE_NOT_AVAILABLE" gives "(-1)", "TIMEOUT"
     * gives "(TIMEOUT)", and null gives "(unknown)".
     */
    private void showFcmError(String errorType) {
        String errorHint = getString(R.string.fcm_failed);
        if (errorType != null) {
            if (errorType.equals("SERVICE_NOT_AVAILABLE")) {
                errorHint += "(-1)";
            } else {
                errorHint += "(" + errorType + ")";
            }
        } else {
            errorHint += "(unknown)";
        }
        dialogHelper.showMessage(errorHint, null);
    }

    /**
     * DECODE_SUCCESS fills the info text with the account and short SN and enables both buttons.
     * Any other code disables them, so the profile cannot be confirmed.
     */
    private void handleRegisterStatus(ResultCode resultCode) {
        if (resultCode == ResultCode.DECODE_SUCCESS) {
            Profile profile = registrationHelper.getProfile();
            String account = profile.getAccount();
            String server = profile.getShortSn();
            String accountHint = getString(R.string.reg_url_msg, account, server);
            infoText.setText(accountHint);
            confirmButton.setEnabled(true);
            denyButton.setEnabled(true);
        } else {
            // Only a missing push ID offers a retry; every other failure code shows a failure
            // dialog that ends the activity through dismissListener.
            if (resultCode == ResultCode.PUSH_ID_NIL) {
                dialogHelper.showRetryDialog(R.string.get_pushid_failed, R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchPushToken();
                        dialog.dismiss();
                    }
                }, true);
            } else {
                String message = getResources().getString(R.string.data_error, resultCode.getCode());
                dialogHelper.showMessage(getString(R.string.Register_failed), message, dismissListener, false);
            }
            // The buttons are disabled whichever dialog is shown, and the retry path enables them
            // again only if the next decode succeeds.
            infoText.setText(R.string.unble_to_register);
            confirmButton.setEnabled(false);
            denyButton.setEnabled(false);
        }
    }

    @Override
    public void onServerError(int code, String errorDesc) {
        String serverCode = String.valueOf(code);
        String message = errorDesc;

        switch (code) {
            case 66003:
                message = getString(R.string.error_66003);
                dialogHelper.showMessage(serverCode, message, dismissListener, false);
                break;
            case 66203:
                message = getString(R.string.error_66203);
                dialogHelper.showMessage(serverCode, message, dismissListener, false);
                break;
            default:
                dialogHelper.showMessage(serverCode, message, dismissListener, false);
                break;
        }
    }

    /**
     * Opens MainActivity without finishing this activity here.
     */
    @Override
    public void onComplete() {
        startActivity(new Intent(this, MainActivity.class));
    }

}
