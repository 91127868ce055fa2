/*
 * Shows the selected profile's OTP and a countdown bar in a compact layout meant for
 * picture-in-picture, where the single window action advances to the next step. That action sends
 * an "otpControl" broadcast that the fragment's own receiver handles; each advance stores the
 * generator's target step in preferences under "<sn>_timestamp", the same key OtpFragment uses,
 * and the StepCallback resets it to 0 on expiry. Once the generator reports too large a step
 * offset, further advances are refused and the action icon switches to a blocked icon. The
 * receiver is registered in onCreateView and unregistered on hide (API 26+) or in onDestroy.
 */
package com.miterio.idexpert.controller.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.storage.ProfileStore;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.util.totp.StepCallback;
import com.miterio.idexpert.model.util.totp.TotpGenerator;
import com.miterio.idexpert.model.util.totp.TotpListener;

import java.util.ArrayList;

public class MultiOtpFragment extends Fragment implements TotpListener {

    private Activity activity;
    private TextView otpText;
    private ProgressBar timeBar;
    private SharedPreferences prefs;
    private TotpGenerator otpGenerator = new TotpGenerator();
    /**
     * Tracks whether controlReceiver is registered, so the two unregister paths never unregister
     * it twice, which would throw IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("otpControl".equals(intent.getAction())) {
                // A missing extra defaults to 0 and advances the step; type 1, sent by the blocked
                // icon, matches no case and does nothing.
                int controlType = intent.getIntExtra("controlType", 0);
                switch (controlType) {
                    // Show next step OTP code
                    case 0:
                        refreshOtp();
                        break;
                }
            }
        }
    };

    /**
     * With an offset above 1 it shows a toast, swaps in the blocked action and returns without
     * advancing. Otherwise it advances and stores the new target step for the selected profile;
     * with no profile selected, nothing happens.
     */
    private void refreshOtp() {
        long stepOffset = otpGenerator.getStepOffset();
        if (stepOffset > 1) {
            Toast.makeText(activity, R.string.most_gen_2_otp, Toast.LENGTH_SHORT).show();
            updatePipActions(R.drawable.ic_not_interested_black_24dp, 1);
            return;
        }
        ProfileStore profileManager = ProfileStore.getInstance();
        Profile profile = profileManager.getSelectedProfile();
        if (profile != null) {
            String server = profile.getSn();
            String keyName = server + "_timestamp";
            long targetStep = otpGenerator.advanceStep();
            prefs.edit().putLong(keyName, targetStep).apply();
        }
    }

    private Boolean supportsPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        otpGenerator.stop();
        if (receiverRegistered) {
            activity.unregisterReceiver(controlReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * On API 26+ a hidden fragment unregisters its receiver early; onDestroy releases it otherwise.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isVisibleToUser && receiverRegistered) {
                activity.unregisterReceiver(controlReceiver);
                receiverRegistered = false;
            }
        }
    }

    private void bindViews(View view) {
        this.otpText = view.findViewById(R.id.tvOTP);
        this.timeBar = view.findViewById(R.id.pbTime);
    }

    /**
     * Requires a selected profile, since profile is dereferenced unchecked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_multi_otp, container, false);
        bindViews(view);
        activity = getActivity();
        // The receiver is not exported, and the PendingIntent in updatePipActions names this
        // package, so the action's broadcast still reaches it.
        ContextCompat.registerReceiver(activity, controlReceiver, new IntentFilter("otpControl"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ProfileStore profileManager = ProfileStore.getInstance();
        profileManager.init(activity);
        Profile profile = profileManager.getSelectedProfile();

        otpGenerator.setListener(this);
        String server = profile.getSn();
        String keyName = server + "_timestamp";
        // 0 means no stored step and is also what onExpired writes back.
        long timestamp = this.prefs.getLong(keyName, 0);
        StepCallback callback = new StepCallback() {
            @Override
            public void onExpired() {
                prefs.edit().putLong(keyName, 0).apply();
            }
        };

        otpGenerator.syncTarget(profile.getPushKey(), timestamp, callback);
        long stepOffset = otpGenerator.getStepOffset();
        // An offset of 0 or 1 keeps the refresh action, type 0; 2 or more shows the blocked
        // action, type 1.
        if (stepOffset < 2) {
            updatePipActions(R.drawable.ic_update_black_24dp, 0);
        } else {
            updatePipActions(R.drawable.ic_not_interested_black_24dp, 1);
        }
        return view;
    }

    /**
     * Does nothing below API 26 or outside picture-in-picture. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its extras, so a new type
     * replaces the old one.
     */
    private void updatePipActions(int iconId, int type) {
        if (supportsPip() && activity.isInPictureInPictureMode()) {
            final ArrayList<RemoteAction> actions = new ArrayList<>();
            PendingIntent statusIntent = PendingIntent.getBroadcast(activity, 0,
                    new Intent("otpControl").setPackage(activity.getPackageName()).putExtra("controlType", type),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Icon statusIcon = Icon.createWithResource(activity, iconId);
            String mTitle = "";
            String mDescription = "";
            RemoteAction statusAction = new RemoteAction(statusIcon, mTitle, mDescription, statusIntent);
            actions.add(statusAction);

            final PictureInPictureParams.Builder mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
            mPictureInPictureParamsBuilder.setActions(actions);
            // Update the picture-in-picture action list
            activity.setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
        }
    }

    @Override
    public void onCode(String otpText) {
        this.otpText.setText(otpText);
    }

    /**
     * The period becomes the bar's max and the remaining time its progress, so the bar shrinks as
     * the step runs out; for example, period 30 and remain 12 fill 12 of 30.
     */
    @Override
    public void onProgress(long remain, long period) {
        this.timeBar.setMax((int) period);
        this.timeBar.setProgress((int) (remain));
    }
}
