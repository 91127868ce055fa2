/*
 * Receives each six-digit code and the seconds remaining out of the current period.
 */
package com.miterio.idexpert.model.util.totp;

public interface TotpListener {
    void onCode(String code);

    void onProgress(long progress, long max);

}
