/*
 * Drives the settings screen: it shows the app version and privacy link, and lets the user turn
 * PIN lock and fingerprint unlock on or off through chained dialogs backed by the AuthManager
 * singleton. onCreateView initializes the stores before binding views, because setupScreen reads
 * securityStore and fingerprintChecker to set the starting switch states. Turning the PIN on runs
 * showPinSetDialog, which keeps the first entry in pendingPin, then showPinConfirmDialog, which
 * compares a second entry and stores the PIN. Errors and cancels reset pendingPin and the
 * switches. Enabling fingerprint first checks the stored PIN, and ten logo taps flip a screenshot
 * preference.
 */
package com.miterio.idexpert.controller.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.storage.AuthManager;
import app.storage.ProfileStore;
import com.miterio.idexpert.R;
import com.miterio.idexpert.model.util.FingerprintAuthenticator;
import com.miterio.idexpert.model.view.DialogHelper;

import java.io.UnsupportedEncodingException;

public class SettingsFragment extends Fragment {
    private ImageView logoView;
    private TextView versionView;
    private TextView privacyPolicyView;

    private Switch pinSwitch;
    private Switch fingerprintSwitch;

    private DialogHelper dialogHelper;
    private Activity activity;
    /**
     * Holds the first PIN entry between the set and confirm dialogs. Empty means nothing is
     * pending, and the value is put back into the set dialog when the user steps back from
     * confirmation.
     */
    private String pendingPin = "";
    private FingerprintAuthenticator fingerprintChecker;
    private ProfileStore profileStore;
    private AuthManager securityStore;
    private int secretTapCount; // Logo taps counted toward toggling screenshot mode.

    /**
     * Only closes the dialog; used by the success popup, which changes no state.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Attach click listeners to the PIN and fingerprint switches.
     */
    private void bindSwitchListeners() {
        pinSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when the click listener runs, so unchecked here
                // means the user just turned the PIN off.
                if (!pinSwitch.isChecked()) {
                    showClearPinDialog();
                } else {
                    showPinSetDialog();
                }
            }
        });

        fingerprintSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fingerprintSwitch.isChecked()) {
                    // Turning fingerprint off needs no confirmation.
                    securityStore.disableFingerprint();
                } else {
                    showFingerprintDialog();
                }
            }
        });
    }

    /**
     * Retrieve the app's current version name.
     */
    private String getAppVersion() {
        PackageInfo packageInfo = null;

        try {
            // Flags 0 asks only for the basic package information, which includes versionName.
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

    /**
     * Initialize PIN storage, fingerprint authenticator, and security manager.
     */
    private void initSecurity() {
        // Both singletons are re-initialized with the current activity each time the view is
        // created.
        profileStore = ProfileStore.getInstance();
        profileStore.init(activity);

        fingerprintChecker = new FingerprintAuthenticator(activity);

        securityStore = AuthManager.getInstance();
        securityStore.init(activity);
    }

    /**
     * Display a success popup after PIN is set.
     */
    private void showPinSetSuccess() {
        dialogHelper.showMessageDialog(R.string.set_pin_succ, dismissListener);
    }

    /**
     * Show dialog asking user to confirm their PIN.
     */
    private void showPinConfirmDialog() {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_set_pin, null);
        EditText pinInput = dialogView.findViewById(R.id.etPin);
        ImageButton visibleButton = dialogView.findViewById(R.id.ibVisiblePin);

        // The digits show only while the eye button is held: down reveals, up masks again.
        // Returning false lets the button handle the touch as usual.
        visibleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                return false;
            }
        });

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String inputPin = pinInput.getText().toString().trim();
                        // On a mismatch, dismissing the error clears pendingPin and turns the PIN
                        // switch off, so the user starts again from the first entry.
                        if (!inputPin.equals(pendingPin)) {
                            showErrorDialog(R.string.different_pin);
                            return;
                        }

                        // success stays false if setPin throws, so the error dialog shows and the
                        // switches are not updated.
                        boolean success = false;
                        try {
                            success = securityStore.setPin(pendingPin);
                            if (!success) showErrorDialog(R.string.set_pin_error);
                        } catch (Exception e) {
                            showErrorDialog(R.string.set_pin_error);
                            e.printStackTrace();
                        }

                        if (success) {
                            pinSwitch.setChecked(true);
                            // Once a PIN exists, the fingerprint switch becomes usable only if the
                            // authenticator reports fingerprint is available.
                            if (!fingerprintChecker.isFingerprintAvailable()) {
                                fingerprintSwitch.setChecked(false);
                                fingerprintSwitch.setEnabled(false);
                            } else {
                                fingerprintSwitch.setEnabled(true);
                            }
                            showPinSetSuccess();
                        }

                        // Reached after any matching entry, whether storing succeeded or not, so
                        // no first entry lingers.
                        pendingPin = "";
                        break;
                    // Back reopens the entry dialog, which is refilled from pendingPin.
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        showPinSetDialog();
                        break;
                }
            }
        };

        dialogHelper
                .createLabeledViewDialog(R.string.check_pin, R.string.back, R.string.okB, dialogView, listener)
                .show();
    }

    /**
     * Dialog prompting the user to enable fingerprint.
     */
    private void showFingerprintDialog() {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_enable_fingerprint, null);
        final EditText pinInput = dialogView.findViewById(R.id.etPin);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String inputPin = pinInput.getText().toString().trim();
                        // Entries shorter than four characters are rejected without consulting the
                        // store, and both failures uncheck the switch through showPinErrorDialog.
                        if (inputPin.length() < 4) {
                            showPinErrorDialog();
                            return;
                        }
                        boolean success = securityStore.verifyPin(inputPin);
                        if (!success) {
                            showPinErrorDialog();
                            return;
                        }
                        try {
                            securityStore.enableFingerprint(inputPin);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The click had already checked the switch, so cancelling must uncheck it.
                        fingerprintSwitch.setChecked(false);
                        dialog.dismiss();
                        break;
                }
            }
        };

        dialogHelper
                .createViewDialog(R.string.fingerprint_title, dialogView, listener).show();
    }

    /**
     * Dialog for entering a new PIN.
     */
    private void showPinSetDialog() {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_set_pin, null);
        final EditText pinInput = dialogView.findViewById(R.id.etPin);
        final ImageButton visibleButton = dialogView.findViewById(R.id.ibVisiblePin);

        // Refills the first entry when the user returns from the confirm dialog.
        if(!pendingPin.equals("")) {
            pinInput.setText(pendingPin);
        }

        visibleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                return false;
            }
        });

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String inputPin = pinInput.getText().toString().trim();
                        // The length is measured after trimming: " 12 3 " becomes "12 3", length
                        // 4, and passes, while " 123 " becomes "123" and fails.
                        if (inputPin.length() < 4) {
                            showErrorDialog(R.string.PINSET_ERROR);
                            return;
                        }
                        pendingPin = inputPin;
                        showPinConfirmDialog();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancelling leaves no PIN set, so both switches return to the off state.
                        pendingPin = "";
                        pinSwitch.setChecked(false);
                        fingerprintSwitch.setEnabled(false);
                        dialog.dismiss();
                        break;
                }
            }
        };

        dialogHelper
                .createLabeledViewDialog(R.string.set_pin_title, R.string.cancel, R.string.next, dialogView, listener)
                .show();
    }

    /**
     * Confirmation dialog to clear stored PIN.
     */
    private void showClearPinDialog() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Fingerprint is turned off together with the PIN, and its switch stays
                        // disabled until a new PIN is confirmed.
                        securityStore.clearPin();
                        securityStore.disableFingerprint();
                        pinSwitch.setChecked(false);
                        fingerprintSwitch.setChecked(false);
                        fingerprintSwitch.setEnabled(false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining restores the PIN switch that the click had unchecked, and the
                        // fingerprint switch follows hardware availability again.
                        pinSwitch.setChecked(true);
                        fingerprintSwitch.setEnabled(fingerprintChecker.isFingerprintAvailable());
                        break;
                }
                dialog.dismiss();
            }
        };

        dialogHelper
                .showConfirmDialog(R.string.clean_pin, listener, true);
    }

    /**
     * Show a generic error dialog for incorrect PIN.
     */
    private void showPinErrorDialog() {
        dialogHelper.showMessageDialog(R.string.pin_err, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A wrong or short PIN abandons the fingerprint attempt by unchecking the switch
                // that the click had checked.
                fingerprintSwitch.setChecked(false);
                dialog.dismiss();
            }
        });
    }

    /**
     * Hidden screenshot mode trigger via logo tap.
     */
    private void setupScreen() {
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the tenth tap the SCREENSHOT flag in the default shared preferences is
                // flipped and the count restarts. For example, ten taps turn it on and ten more
                // turn it off. Taps are not timed, so slow taps still count.
                secretTapCount++;
                if (secretTapCount == 10) {
                    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(activity);

                    boolean isScreenshotMode = data.getBoolean("SCREENSHOT", false);
                    if (!isScreenshotMode) {
                        data.edit().putBoolean("SCREENSHOT", true).apply();
                        Toast.makeText(activity, R.string.enabled_screenshot, Toast.LENGTH_SHORT).show();
                    } else {
                        data.edit().putBoolean("SCREENSHOT", false).apply();
                        Toast.makeText(activity, R.string.disabled_screenshot, Toast.LENGTH_SHORT).show();
                    }
                    secretTapCount = 0;
                }
            }
        });

        // Inserts versionName into the version string resource as its format argument.
        versionView.setText(getResources().getString(R.string.version, getAppVersion()));

        // LinkMovementMethod makes links in the privacy text respond to taps.
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());

        // Sets the starting switch states. Fingerprint stays usable only with a PIN set and
        // fingerprint available; otherwise the stored fingerprint setting is turned off, so it is
        // never left enabled without a PIN or a sensor.
        if (securityStore.isPinSet()) {
            pinSwitch.setChecked(true);
            if (fingerprintChecker.isFingerprintAvailable()) {
                fingerprintSwitch.setEnabled(true);
                fingerprintSwitch.setChecked(securityStore.isFingerprintEnabled());
            } else {
                securityStore.disableFingerprint();
                fingerprintSwitch.setChecked(false);
                fingerprintSwitch.setEnabled(false);
            }
        } else {
            pinSwitch.setChecked(false);
            securityStore.disableFingerprint();
            fingerprintSwitch.setChecked(false);
            fingerprintSwitch.setEnabled(false);
        }

        // Attached after the starting states. setChecked does not fire OnClickListener, so the
        // code's own switch updates never reopen these dialogs.
        bindSwitchListeners();
    }

    /**
     * Show an error message and reset the PIN state when it is dismissed.
     */
    private void showErrorDialog(int message) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any PIN setup error leaves the PIN off and drops the pending first entry.
                pinSwitch.setChecked(false);
                fingerprintSwitch.setEnabled(false);
                pendingPin = "";
                dialog.dismiss();
            }
        };

        dialogHelper.showMessageDialog(message, listener);
    }

    /**
     * Initialize UI element references.
     */
    private void bindViews(View view) {
        logoView = view.findViewById(R.id.ivLogo);
        versionView = view.findViewById(R.id.tvVersion);
        privacyPolicyView = view.findViewById(R.id.tvPrivacyPolicy);
        pinSwitch = view.findViewById(R.id.sPIN);
        fingerprintSwitch = view.findViewById(R.id.sFingerprint);
        // setupScreen reads securityStore and fingerprintChecker, so initSecurity must have run
        // before this.
        setupScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = getLayoutInflater().inflate(R.layout.fragment_setting, container, false);

        activity = getActivity();
        dialogHelper = new DialogHelper(this.activity);

        initSecurity();
        bindViews(layout);
        // Each new view starts the hidden logo-tap count from zero.
        secretTapCount = 0;

        return layout;
    }
}
