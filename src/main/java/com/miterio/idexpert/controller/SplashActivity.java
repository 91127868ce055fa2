/*
 * Shows the splash layout, turns on Crashlytics collection and checks the device before opening
 * MainActivity. On an emulator an alert is shown and its button only finishes the screen. On a
 * rooted device a warning is shown and its button continues, while any other device moves on
 * straight away.
 */
package com.miterio.idexpert.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.util.ConnectivityUtil;
import com.miterio.idexpert.model.view.DialogHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

// Launch screen shown before the main activity.
public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before MainActivity starts.
     */
    private int splashDelayMs = 1500;

    /**
     * Posts to a Handler on the calling thread's looper; finishing right after startActivity keeps
     * the splash out of the back stack.
     */
    private void openMainActivity() {
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        },
                        splashDelayMs);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (!MainActivity.isScreenshotAllowed(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        setContentView(R.layout.activity_splash);
        DialogHelper dialogs = new DialogHelper(this);
        // The emulator check runs first, and it ends the flow because its alert never opens
        // MainActivity.
        if (ConnectivityUtil.isEmulator()) {
            dialogs.showAlert(R.string.cannot_run_on_emulator, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            if (ConnectivityUtil.isRooted(this)) {
                dialogs.showAlert(R.string.deviceId_root, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMainActivity();
                    }
                });
            } else {
                openMainActivity();
            }
        }
    }
}
