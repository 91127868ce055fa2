/*
 * A PIN entry screen: the typed PIN is checked by AuthManager, the outcome is stored there as the
 * unlock state, and a correct PIN returns RESULT_OK and closes the screen. While the screen is
 * resumed and fingerprint is enabled, a fingerprint prompt also runs, and a recognised finger
 * unlocks only if canAutoUnlock allows it. Other screens, such as URLRegisterActivity, read the
 * unlock state from the same AuthManager singleton, not from this activity's result. A wrong PIN
 * leaves the screen open behind a message.
 */
package com.miterio.idexpert.controller;

import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.storage.AuthManager;
import app.storage.ProfileStore;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.util.FingerprintAuthenticator;
import com.miterio.idexpert.model.util.FingerprintListener;
import com.miterio.idexpert.model.view.DialogHelper;

import java.io.UnsupportedEncodingException;

public class VerifyPINActivity extends AppCompatActivity
        implements View.OnClickListener, FingerprintListener {

    private EditText pinText;
    private Button okButton;
    private AuthManager authManager;
    private DialogHelper dialogHelper;
    private ProfileStore profileManager;
    private FingerprintAuthenticator fingerprintHelper;

    private void bindViews() {
        this.pinText = findViewById(R.id.etPIN);
        this.okButton = findViewById(R.id.btnOK);
        this.okButton.setOnClickListener(this);
    }

    private void initManagers() {
        this.profileManager = ProfileStore.getInstance();
        this.profileManager.init(this);
        this.authManager = AuthManager.getInstance();
        this.authManager.addListener(this);
    }

    /**
     * Callers started with startActivityForResult receive RESULT_OK; URLRegisterActivity ignores
     * it and reads isUnlocked in onResume instead.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnOK) {
            // Trimming makes " 1234 " match the same as "1234".
            String pin = this.pinText.getText().toString().trim();
            boolean isVerified = authManager.checkPin(pin);
            // False is stored as well, so a wrong PIN clears an earlier unlock.
            authManager.setUnlocked(isVerified);
            if (!isVerified) {
                String msg = getResources().getString(R.string.verify_failed);
                this.dialogHelper.showMessage(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                finishWithResult();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainActivity.isScreenshotAllowed(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_verify_pin);
        this.dialogHelper = new DialogHelper(this);
        initManagers();
        bindViews();
    }

    /**
     * Fingerprint errors, failures and help hints produce no UI, so the user can still type the
     * PIN.
     */
    @Override
    public void onError(int errMsgId, CharSequence errString) {
    }

    @Override
    public void onFailed(String msg) {
    }

    @Override
    public void onHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onSucceeded(FingerprintManager.AuthenticationResult result) {
        // canAutoUnlock can throw UnsupportedEncodingException; it is only logged, and the screen
        // stays open for PIN entry.
        try {
            if (authManager.canAutoUnlock()) {
                authManager.setUnlocked(true);
                finishWithResult();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the prompt and mutes its callbacks while paused; the null check covers a screen that
     * never resumed with fingerprint enabled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (authManager.isFingerprintEnabled()) {
            if (fingerprintHelper != null) {
                fingerprintHelper.cancelAuthentication();
                fingerprintHelper.setCallbackEnabled(false);
                fingerprintHelper.dismissDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (authManager.isFingerprintEnabled()) {
            // A new authenticator is built on each resume, replacing the one onPause cancelled.
            fingerprintHelper = new FingerprintAuthenticator(this);
            fingerprintHelper.setListener(this);
            String title = getString(R.string.fingerprint_title);
            String message = getString(R.string.fingerprint_unlock);
            fingerprintHelper.startAuthentication(title, message, true);
            fingerprintHelper.setCallbackEnabled(true);
        }
    }
}
