/*
 * Receives the fingerprint results that FingerprintAuthenticator's callback forwards once delivery
 * is enabled.
 */
package com.miterio.idexpert.model.util;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintListener {
    void onSucceeded(FingerprintManager.AuthenticationResult result);

    void onHelp(int helpCode, CharSequence helpString);

    void onError(int errorCode, CharSequence errString);

    /**
     * Gets a fixed resource string instead of any framework detail when a finger is read but not
     * matched.
     */
    void onFailed(String message);
}
