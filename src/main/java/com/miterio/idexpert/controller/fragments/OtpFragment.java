/*
 * The main OTP screen shows the selected profile's server name and its current code on a
 * ProgressButton that also draws the countdown. Tapping the code opens a menu to advance to the
 * next step, copy the code or enter picture-in-picture; the server row and register button open
 * other screens for a result. The generator is synced in onResume from the step stored under
 * "<sn>_timestamp" (shared with MultiOtpFragment) and stopped in onPause, so codes update only
 * while resumed. onCreateView must set activity, dialogHelper and prefs before onResume uses them.
 */
package com.miterio.idexpert.controller.fragments;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.storage.ProfileStore;

import com.miterio.idexpert.R;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.controller.ServerListActivity;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.util.totp.StepCallback;
import com.miterio.idexpert.model.util.totp.TotpGenerator;
import com.miterio.idexpert.model.util.totp.TotpListener;
import com.miterio.idexpert.model.view.DialogHelper;
import com.miterio.idexpert.model.view.ProgressButton;

import java.util.ArrayList;
import java.util.List;

public class OtpFragment extends Fragment
        implements View.OnClickListener, TotpListener {

    private Activity activity;
    private ImageButton registerButton;
    private ProgressButton otpButton;
    private RelativeLayout serverLayout;
    private TextView serverText;
    private DialogHelper dialogHelper;
    private SharedPreferences prefs;
    private TotpGenerator otpGenerator = new TotpGenerator();
    /**
     * Time in milliseconds of the last click that was accepted, used by onClick to drop rapid
     * repeat clicks.
     */
    private long lastClickTime = 0;

    /**
     * Click listeners are attached only here, so with no selected profile none of the three views
     * responds.
     */
    private void showServer(String serverName) {
        String serverTitle = getResources().getString(R.string.server);
        this.serverText.setText(serverTitle + serverName);
        this.otpButton.setOnClickListener(this);
        this.registerButton.setOnClickListener(this);
        this.serverLayout.setOnClickListener(this);
    }

    /**
     * Copies the button's current text; the success string is both the clip label and the toast
     * text.
     */
    private void copyOtp() {
        String label = getResources().getString(R.string.copy_otp_success);
        String otpText = otpButton.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, otpText);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this.activity, label, Toast.LENGTH_SHORT).show();
    }

    /**
     * API 26+ enters with default parameters and no actions, API 24–25 uses the older call, and
     * lower versions do nothing.
     */
    private void enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
            this.activity.enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.activity.enterPictureInPictureMode();
        }
    }

    private void saveTimestamp() {
        ProfileStore profileManager = ProfileStore.getInstance();
        Profile profile = profileManager.getSelectedProfile();
        if (profile != null) {
            String server = profile.getSn();
            // Saving the timestamp into shared prefs
            String keyName = server + "_timestamp";
            // An offset above 1 shows the limit message, but the step below is still advanced and
            // saved, unlike MultiOtpFragment, which returns early.
            long stepOffset = otpGenerator.getStepOffset();
            if (stepOffset > 1) {
                this.dialogHelper.showMessage(R.string.most_gen_2_otp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            long targetStep = otpGenerator.advanceStep();
            this.prefs.edit().putLong(keyName, targetStep).apply();
        }
    }

    /**
     * List positions must match the switch cases: 0 advances, 1 copies, and 2 exists only on API
     * 24+ outside multi-window mode, which is the only time case 2 can be chosen.
     */
    private void showOtpMenu() {
        List<String> choices = new ArrayList<String>();
        String nextOtp = getResources().getString(R.string.gen_next_otp);
        String copyOtp = getResources().getString(R.string.copy_otp);
        choices.add(nextOtp);
        choices.add(copyOtp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!this.activity.isInMultiWindowMode()) {
                String pipMode = getResources().getString(R.string.pip_mode);
                choices.add(pipMode);
            }
        }
        DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        saveTimestamp();
                        break;
                    case 1:
                        copyOtp();
                        break;
                    case 2:
                        enterPip();
                        break;
                }
            }
        };

        final String[] items = choices.toArray(new String[choices.size()]);
        this.dialogHelper.createChoiceDialog(null, items, clicked).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops code updates while the fragment is not resumed; onResume syncs again.
        otpGenerator.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        ProfileStore profileManager = ProfileStore.getInstance();
        profileManager.init(this.activity);
        Profile profile = profileManager.getSelectedProfile();
        if (profile != null) {
            showServer(profile.getFullName());
        }
        // A profile whose push key is "Bad Profile" still shows its server name but gets no codes;
        // getPushKey must not return null here.
        if (profile != null && !profile.getPushKey().equals("Bad Profile")) {
            String server = profile.getSn();
            String keyName = server + "_timestamp";
            long timestamp = this.prefs.getLong(keyName, 0);
            StepCallback callback = new StepCallback() {
                @Override
                public void onExpired() {
                    prefs.edit().putLong(keyName, 0).apply();
                }
            };
            // Resumes from the stored target step (0 if none), and onExpired clears it back to 0.
            otpGenerator.syncTarget(profile.getPushKey(), timestamp, callback);
        }
    }

    public void onClick(View view) {
        // Prevent quick-rapid click
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        // Clicks within 1000 ms of the last accepted one are ignored and do not move
        // lastClickTime: a click at 1000 accepts, 1500 is dropped, 2100 accepts. An elapsed time
        // of 0 or less is accepted. The check is shared by all three views.
        if (0 < elapsedTime && elapsedTime < 1000) {
            return;
        }
        lastClickTime = currentClickTime;
        Intent intent = null;
        int id = view.getId();
        if (id == R.id.btnOTP) {
            showOtpMenu();
        } else if (id == R.id.rlChoiceServer) {
            intent = new Intent(activity, ServerListActivity.class);
            openScreen(intent, Constants.SERVER_LIST);
        } else if (id == R.id.ibRegister) {
            intent = new Intent(activity, RegisterActivity.class);
            openScreen(intent, Constants.REGISTER);
        }
    }

    private void bindViews(View view) {
        this.registerButton = view.findViewById(R.id.ibRegister);
        this.otpButton = view.findViewById(R.id.btnOTP);
        this.serverLayout = view.findViewById(R.id.rlChoiceServer);
        this.serverText = view.findViewById(R.id.tvSelected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_otp, container, false);
        this.activity = getActivity();
        this.dialogHelper = new DialogHelper(this.activity);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        bindViews(view);
        this.otpGenerator.setListener(this);
        return view;
    }

    /**
     * Started from the fragment, so results come back to this fragment's onActivityResult; the
     * slide animation replaces the default transition.
     */
    private void openScreen(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        this.activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_no);
    }

    @Override
    public void onCode(String otpText) {
        otpButton.setText(otpText);
    }

    /**
     * Period sets the button's max and the remaining time its progress, the same countdown as the
     * bar in MultiOtpFragment.
     */
    @Override
    public void onProgress(long remain, long period) {
        otpButton.setMax((int) period);
        otpButton.setProgress((int) remain);
    }
}
