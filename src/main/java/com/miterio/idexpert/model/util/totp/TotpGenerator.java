/*
 * Generates six-digit time-based codes with HMAC-SHA256 over 30-second steps and refreshes them
 * every second on a Handler. syncTarget stores the secret and target step, generates a code
 * immediately and starts the ticker. Each tick recomputes the current step, keeps the offset
 * between the target and current steps, and regenerates the code. advanceStep moves the target
 * further ahead while the offset is below 2, widening the period. Every code reaches the
 * TotpListener with a progress value, and stop removes the ticker.
 */
package com.miterio.idexpert.model.util.totp;

import android.os.Handler;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TotpGenerator {

    private TotpListener listener;
    private int stepOffset = 0;
    /**
     * Steps are Unix seconds divided by 30; e.g. 95 seconds gives step 3.
     */
    private long targetStep = new Date().getTime() / 1000L / 30 + stepOffset;
    private long currentStep = new Date().getTime() / 1000L / 30;
    private String secret;
    private Date now = new Date();
    /**
     * Seconds covered by the progress value: 30 for the current step plus 30 for each step of
     * offset.
     */
    private long period = 30;
    private Handler handler;

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refreshTime();
            generateCode(secret, targetStep, new CodeCallback() {
                @Override
                public void onCode(String code) {
                    onCodeGenerated(code);

                }
            });
            // Reposts itself every second until stop removes it, and regenerates the code on each
            // tick even when the step has not changed.
            handler.postDelayed(ticker, 1000L);
        }
    };

    private void refreshTime() {
        currentStep = new Date().getTime() / 1000L / 30;
        // The offset shrinks as time reaches a fixed target; e.g. target 1000 gives offset 2 at
        // step 998, then 1 at step 999.
        stepOffset = (int) (targetStep - currentStep);
        // Once the target has passed, the target follows the current step and the period returns
        // to 30.
        if (stepOffset < 0) {
            stepOffset = 0;
            period = 30;
        }
        now = new Date();
        targetStep = now.getTime() / 1000L / 30 + stepOffset;
    }

    private final int[] powersOfTen = {1,
            10,
            100,
            1000,
            10000,
            100000,
            1000000,
            10000000,
            100000000};

    private void startTicker() {
        if (handler != null) return;

        handler = new Handler();
        handler.post(ticker);
    }

    public long advanceStep() {
        // Starting from 0, the offset goes to 1 and then 2, giving a period of 60 and then 90, and
        // stays there.
        if (stepOffset > 1) return targetStep;

        stepOffset++;
        period = 30 + stepOffset * 30L;
        targetStep = now.getTime() / 1000L / 30 + stepOffset;
        return targetStep;
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(ticker);
            handler = null;
        }
    }

    public void syncTarget(String secret, long targetStep, StepCallback callback) {
        // Compares against currentStep from the last tick or from construction, not against a
        // fresh clock reading.
        long offset = targetStep - currentStep;

        if (offset <= 0) {
            stepOffset = 0;
            this.targetStep = currentStep;
            period = 30;
            callback.onExpired();
        } else {
            this.targetStep = targetStep;
            stepOffset = (int) offset;
            period = 30 + stepOffset * 30L;

        }


        updateCode(secret);


    }

    private void updateCode(String secret) {
        // A null or empty secret leaves the stored secret and the ticker untouched.
        if (secret == null) return;
        if (secret.length() > 0) {
            this.secret = secret;
            generateCode(secret, targetStep, new CodeCallback() {
                @Override
                public void onCode(String code) {
                    onCodeGenerated(code);
                }
            });
            // Ignored when a handler already exists, so repeated syncs do not start a second
            // ticker.
            startTicker();
        }
    }

    private void onCodeGenerated(String code) {
        if (listener != null) {
            notifyRemaining(getSecondOfMinute(now));
            listener.onCode(code);
        }

    }

    private void notifyRemaining(long remaining) {
        if (listener == null) return;
        // Converts the second of the minute into seconds left in the current half-minute: second
        // 12 gives 18, second 45 gives 15, and seconds 0 and 30 both give 30.
        if (remaining < 30) {
            remaining = 30 - remaining;

        } else if (remaining > 30) {
            remaining = 60 - remaining;
        }
        // With offset 1 at second 45, the result is 45 out of a period of 60.
        remaining = remaining + 30 * stepOffset;

        listener.onProgress(remaining, period);
    }

    public void setListener(TotpListener listener) {
        this.listener = listener;
    }

    public int getStepOffset() {
        return stepOffset;
    }

    interface CodeCallback {
        void onCode(String code);
    }

    private int getSecondOfMinute(Date now) {
        SimpleDateFormat sdf = new SimpleDateFormat("ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = sdf.format(now);
        return Integer.valueOf(formattedDate);
    }

    private void generateCode(String secret, long step, CodeCallback callback) {
        // Padding the step to 16 hex digits makes an 8-byte big-endian counter.
        String stepHex = Long.toHexString(step).toUpperCase();
        while (stepHex.length() < 16) stepHex = "0" + stepHex;

        byte[] counter = hexToKey(stepHex);
        byte[] hash = this.hmacSha256("HmacSHA256", hexToKey(secret), counter);
        // Dynamic truncation: the low nibble of the last byte selects four bytes of the hash
        int offset = hash[hash.length - 1] & 15;
        // Masking the first byte with 127 keeps the 31-bit value non-negative.
        int bin_code = (hash[offset] & 127) << 24 | (hash[offset + 1] & 255) << 16 | (hash[offset + 2] & 255) << 8 | hash[offset + 3] & 255;
        // Index 6 holds 1,000,000, which keeps the last six digits; the loop below pads them with
        // leading zeros.
        String code = Integer.toString(bin_code % this.powersOfTen[6]);

        while (code.length() < 6) code = "0" + code;

        callback.onCode(code);
    }

    private byte[] hmacSha256(String crypto, byte[] keyBytes, byte[] text) {
        try {
            Mac hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    // Prefixing "10" keeps leading zero bytes; the extra leading byte is dropped afterwards
    private byte[] hexToKey(String hex) {
        // For example, "00FF" becomes 0x1000FF, which gives the bytes 10 00 FF, and dropping the
        // first byte leaves 00 FF.
        byte[] v = (new BigInteger("10" + hex, 16)).toByteArray();
        byte[] ret = new byte[v.length - 1];

        for (int i = 0; i < ret.length; ++i) {
            ret[i] = v[i + 1];
        }

        return ret;
    }
}
