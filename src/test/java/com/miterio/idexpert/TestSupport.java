package com.miterio.idexpert;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.PermissionActivity;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.model.data.Profile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

import app.storage.ProfileStore;
import standin.RegistrationServer;

/** What the job tests share: the stand-in server, the network state and waiting for requests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A new stand-in server on a free port; stop it when the test ends. */
    public static RegistrationServer startServer() throws Exception {
        return new RegistrationServer("target/stand-in.p12", 0);
    }

    public static String url(RegistrationServer server, String path) {
        return "https://localhost:" + server.getPort() + path;
    }

    /** Sets whether the active network has a Wi-Fi transport, as the screens check it. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds (background requests end there), at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A typed serial's last hex digit: with the serial's digits and the device ID's (each doubled
     * at even places) it makes a sum that is a multiple of 16.
     */
    private static char checkDigit(String serial) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PREF_DEVICE_ID", null);
        int sum = 0;
        for (String digits : new String[] {serial, deviceId}) {
            for (int i = 0; i < digits.length(); i++) sum += Character.digit(digits.charAt(i), 16) * (i % 2 == 0 ? 2 : 1);
        }
        return Character.toUpperCase(Character.forDigit((16 - sum % 16) % 16, 16));
    }

    /**
     * Stores a profile with the registration screen's typed-key path. On a first start it goes the
     * user's way: MainActivity fetches the push token and opens registration, whose consent screen
     * is agreed to. A serial other than the demo "00000000" is typed with its check digit. Returns
     * the stored profile.
     */
    public static Profile registerSerial(String serial) {
        // A phone has an ANDROID_ID; Robolectric's device has none until one is set.
        if (Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e81b7d406");
        }
        ProfileStore store = ProfileStore.getInstance();
        store.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
        if (store.getProfileCount() == 0) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(main).getNextStartedActivity();
        }
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        Intent consent = shadowOf(register).getNextStartedActivity();
        if (consent != null && PermissionActivity.class.getName().equals(consent.getComponent().getClassName())) {
            PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, consent).setup().get();
            permission.findViewById(R.id.btn_read_done).performClick();
            shadowOf(register).receiveResult(consent, shadowOf(permission).getResultCode(), null);
        }
        int count = store.getProfileCount();
        register.findViewById(R.id.btnInputIk).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etIk)).setText(serial.equals("00000000") ? serial : serial + checkDigit(serial));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (store.getProfileCount() == count) throw new IllegalStateException("serial not accepted: " + serial);
        return store.getSelectedProfile();
    }
}
