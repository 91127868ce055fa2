/*
 * Callback that TotpGenerator.syncTarget calls when the requested step has already passed.
 */
package com.miterio.idexpert.model.util.totp;

public interface StepCallback {
    void onExpired();
}
