/*
 * Runs a fingerprint check through FingerprintManager, optionally behind a non-cancelable dialog,
 * and forwards the framework's outcome to a FingerprintListener. startAuthentication first checks
 * that the device can authenticate, then builds the dialog and the AuthenticationCallback, and
 * then calls authenticate, which ties each attempt to an AES cipher from the Android keystore. The
 * dialog, the callback and the cancellation signal live in fields, so cancelAuthentication,
 * authenticate and dismissDialog act on the attempt that was set up last. Listener events are
 * delivered only after setCallbackEnabled(true), and setListener must come before that because the
 * callback calls the listener without a null check.
 */
package com.miterio.idexpert.model.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;

import com.miterio.idexpert.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintAuthenticator {
    private Context context;
    private Activity activity;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private CancellationSignal cancellationSignal;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private FingerprintListener listener;
    private FingerprintManager.AuthenticationCallback authCallback;
    /**
     * Controls listener delivery. It is false by default, so the dialog is updated but the
     * listener hears nothing until this is enabled.
     */
    private boolean callbackEnabled = false;

    public FingerprintAuthenticator(Context context) {
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException. The Activity is
        // needed to build the dialog and to load strings.
        this.activity = (Activity) context;

        keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        // A cancelled signal stays cancelled, so authenticate swaps in a new one before reusing
        // it.
        cancellationSignal = new CancellationSignal();

    }

    /**
     * Loads the AES key stored under the alias "fingerprint" in the Android keystore, creating it
     * on first use, and returns a cipher initialised for encryption with that key. Returns null if
     * any keystore or cipher step throws.
     */
    private FingerprintManager.CryptoObject createCryptoObject() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes no input stream, so loading with null only opens it.
            keyStore.load(null);

            SecretKey key = (SecretKey) keyStore.getKey("fingerprint", null);
            if (key == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key requires user authentication, so the cipher only becomes usable after a
                // successful match. The block mode and padding here must match the transformation
                // requested below.
                KeyGenParameterSpec keyGenParams = new KeyGenParameterSpec.Builder("fingerprint", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build();
                keyGenerator.init(keyGenParams);
                keyGenerator.generateKey();

                key = (SecretKey) keyStore.getKey("fingerprint", null);
            }
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + '/'
                                    + KeyProperties.BLOCK_MODE_CBC + '/'
                                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            cipher.init(Cipher.ENCRYPT_MODE, key);

            return new FingerprintManager.CryptoObject(cipher);
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | NoSuchProviderException | UnrecoverableKeyException |
                InvalidKeyException | NoSuchPaddingException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Returns silently when fingerprint auth is unavailable. In that case no dialog or callback is
     * created and the listener never gets an event.
     */
    private void setupAuthentication(String title, String body, boolean useDialog) {
        if (!isFingerprintAvailable()) {
            return;
        }
        if (useDialog) {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(title);
            dialogBuilder.setIcon(R.drawable.fingerprint_icon);
            dialogBuilder.setMessage(Html.fromHtml(body));
            // Because the dialog is non-cancelable, only the Cancel button or a successful match
            // closes it.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The pending hardware attempt is cancelled before the dialog is dismissed, so
                    // the sensor stops listening when the dialog closes.
                    cancelAuthentication();
                    dialog.dismiss();
                }
            });

            dialog = dialogBuilder.show();
        }

        // Each event goes to the listener when delivery is enabled and to the dialog when one
        // exists. The dialog shows the framework's error and help texts, but a fixed resource
        // string when a finger is read and not matched.
        authCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (callbackEnabled) {
                    listener.onError(errorCode, errString);
                }
                if (dialog != null) {
                    dialog.setMessage(errString);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                if (callbackEnabled) {
                    listener.onFailed(activity.getResources().getString(R.string.fingerprint_failed_push));
                }
                if (dialog != null) {
                    dialog.setMessage(activity.getResources().getString(R.string.fingerprint_failed_pin));
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
                if (callbackEnabled) {
                    listener.onHelp(helpCode, helpString);
                }
                if (dialog != null) {
                    dialog.setMessage(helpString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (callbackEnabled) {
                    listener.onSucceeded(result);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        // Runs last because authenticate hands authCallback to the framework, so the callback must
        // already exist.
        authenticate();
    }

    public void startAuthentication(String title, String body, boolean useDialog) {

        setupAuthentication(title, body, useDialog);
    }

    public void cancelAuthentication() {
        cancellationSignal.cancel();
    }

    /**
     * Needs setupAuthentication to have run so that authCallback is set. After an error or a
     * cancel it can be called again to retry with the same callback.
     */
    public void authenticate() {
        if (cancellationSignal.isCanceled()) {
            cancellationSignal = new CancellationSignal();
        }
        // A new crypto object is built for every attempt; if building it failed, null is passed
        // on. The flags are 0, and the null handler leaves the callbacks on the main looper.
        fingerprintManager.authenticate(createCryptoObject(), cancellationSignal, 0, authCallback, null);
    }

    /**
     * All of these must hold: both system services exist, the lock screen is secure, sensor
     * hardware is present, and at least one fingerprint is enrolled.
     */
    public boolean isFingerprintAvailable() {

        return keyguardManager != null && fingerprintManager != null &&
                keyguardManager.isKeyguardSecure() &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    public void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the dialog without cancelling the hardware attempt, unlike the Cancel button.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
