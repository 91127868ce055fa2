/*
 * Robolectric tests that drive MainActivity's Settings tab and VerifyPINActivity through their
 * real switches, buttons and dialogs, covering the PIN switch, the fingerprint switch, the
 * start-up lock and the logo taps that toggle screenshots. Each test begins with AuthManager
 * locked and the demo profile registered, opens Settings through the bottom navigation, and steps
 * through dialog flows with helpers. After every click those helpers idle the main looper, so the
 * next dialog in the flow is already the latest one shown. Fingerprint support is set on the
 * shadow FingerprintManager and KeyguardManager before Settings is built, and Settings is reopened
 * after each change. Results are checked both on the views and in AuthManager and the default
 * SharedPreferences.
 */
package com.miterio.idexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.storage.AuthManager;

import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.VerifyPINActivity;
import com.miterio.idexpert.controller.fragments.OtpFragment;
import com.miterio.idexpert.controller.fragments.SettingsFragment;
import com.miterio.idexpert.model.util.DigestUtil;
import com.miterio.idexpert.model.util.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Issue 5: the PIN and fingerprint switches in Settings, the app lock, and Settings' other rows. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /**
     * The Robolectric application, used to resolve the expected string resources and to read the
     * default SharedPreferences the app writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * AuthManager is reached through getInstance(), so the assertions read the same object whose
     * state the Settings and lock screens change.
     */
    private final AuthManager auth = AuthManager.getInstance();

    /**
     * Runs before every test, so no test inherits an unlocked state left behind by a PIN typed in
     * an earlier test.
     */
    @Before
    public void newStart() {
        auth.setUnlocked(false); // kept in memory only: each start of the app begins locked
        TestSupport.registerSerial("00000000"); // a first start registers the demo profile as a user does
    }

    /**
     * Dialogs and fragment transactions are posted to the main looper; running its queue makes
     * their effects visible before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow tracks the most recently shown dialog, and each step of a flow shows a new one,
     * so every helper acts on the current step.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fails with a NullPointerException if the latest dialog has no message, for example when it
     * is a PIN entry dialog rather than a notice.
     */
    private String latestMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    /**
     * Takes a DialogInterface button constant; idling afterwards lets the listener show the next
     * dialog before the caller inspects it.
     */
    private static void click(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** Types into the latest dialog's PIN field and presses one of its buttons. */
    private static void enter(String pin, int button) {
        ((EditText) latestDialog().findViewById(R.id.etPin)).setText(pin);
        // The text is set before the click because the button's listener reads the PIN field when
        // it runs.
        click(button);
    }

    /**
     * Idles first so a pending replace into flMain is committed; returns null when nothing has
     * been placed there, as happens while the lock screen is open.
     */
    private static Fragment shown(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.flMain);
    }

    /**
     * setup() takes the activity through create, start and resume; the navSetting click then swaps
     * SettingsFragment into flMain.
     */
    private MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navSetting).performClick();
        assertTrue(shown(main) instanceof SettingsFragment);
        return main;
    }

    /**
     * The complete set-PIN flow: the switch opens the first PIN dialog, the two enters give the
     * entry and its confirmation, and the last click dismisses the success notice.
     */
    private void setPin(Switch pinSwitch, String pin) {
        pinSwitch.performClick();
        enter(pin, DialogInterface.BUTTON_POSITIVE);
        enter(pin, DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Extracts the shadow from the application's FingerprintManager service, so every call
     * configures the same manager the app queries.
     */
    private static ShadowFingerprintManager fingerprints() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /**
     * Hardware present, a finger enrolled and a secure keyguard: the tests below show the
     * fingerprint switch is offered only when all three hold.
     */
    private static void fingerprintDevice(boolean hardware, boolean enrolled, boolean secure) {
        fingerprints().setIsHardwareDetected(hardware);
        fingerprints().setHasEnrolledFingerprints(enrolled);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
    }

    /**
     * FLAG_SECURE blocks screenshots, so the bit test tells whether the app's screenshot
     * protection is active on that window.
     */
    private static boolean secure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void settingPinAsksTwiceAndStoresItsHash() {
        MainActivity main = openSettings();
        Switch pinSwitch = main.findViewById(R.id.sPIN);
        assertFalse(pinSwitch.isChecked());

        // Toggling the unchecked switch does not check it directly; it opens the first PIN dialog.
        pinSwitch.performClick();
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        // Back in the second dialog returns to the first, which keeps the first entry.
        enter("", DialogInterface.BUTTON_NEGATIVE);
        // After Back on the confirmation, the latest dialog is the first one again, with "1234"
        // still in it.
        assertEquals("1234", ((EditText) latestDialog().findViewById(R.id.etPin)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        enter("1234", DialogInterface.BUTTON_POSITIVE);

        assertEquals(context.getString(R.string.set_pin_succ), latestMessage());
        assertTrue(pinSwitch.isChecked());
        // The expected stored form: SHA-256 (digest with 256) of the PIN's UTF-8 bytes as hex; the
        // next two checks show the hash is saved and the plain PIN is not.
        String hash = HexUtil.bytesToHex(DigestUtil.digest("1234".getBytes(StandardCharsets.UTF_8), 256));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().containsValue(hash));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getAll().containsValue("1234"));
        // checkPin accepts the typed PIN against the stored hash, confirming the flow and
        // AuthManager agree.
        assertTrue(auth.checkPin("1234"));
    }

    @Test
    public void shortDifferentOrCancelledPinLeavesTheSwitchOff() {
        MainActivity main = openSettings();
        Switch pinSwitch = main.findViewById(R.id.sPIN);

        pinSwitch.performClick();
        // A three-digit PIN is refused with PINSET_ERROR before any confirmation dialog appears.
        enter("123", DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.PINSET_ERROR), latestMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pinSwitch.isChecked());

        pinSwitch.performClick();
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        // A confirmation that differs from the entry ends the flow with different_pin instead of
        // returning to the first dialog.
        enter("1235", DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.different_pin), latestMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pinSwitch.isChecked());

        // The mismatch ended the flow: the next first dialog starts empty; cancel turns it off.
        pinSwitch.performClick();
        assertEquals("", ((EditText) latestDialog().findViewById(R.id.etPin)).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(pinSwitch.isChecked());
        // Cancelling from the first dialog stores nothing, so no PIN is set after all three
        // failures.
        assertFalse(auth.isPinSet());
    }

    @Test
    public void clearingPinClearsFingerprintAndTheLock() {
        fingerprintDevice(true, true, true);
        MainActivity main = openSettings();
        Switch pinSwitch = main.findViewById(R.id.sPIN);
        Switch fingerprintSwitch = main.findViewById(R.id.sFingerprint);
        setPin(pinSwitch, "1234");
        // Enabling fingerprint asks for the current PIN again; typing the right one turns it on.
        fingerprintSwitch.performClick();
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        assertTrue(auth.isFingerprintEnabled());

        pinSwitch.performClick();
        assertEquals(context.getString(R.string.clean_pin), latestMessage());
        // The clean_pin question guards turning the PIN off; Negative keeps both the switch and
        // the stored PIN.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pinSwitch.isChecked());
        assertTrue(auth.isPinSet());

        pinSwitch.performClick();
        // Confirming removes the PIN and, with it, the fingerprint option that depends on it.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pinSwitch.isChecked());
        assertFalse(fingerprintSwitch.isChecked());
        assertFalse(auth.isPinSet());
        assertFalse(auth.isFingerprintEnabled());

        // With no PIN, a new start opens no VerifyPINActivity and shows the OTP tab directly.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
        assertTrue(shown(next) instanceof OtpFragment);
    }

    @Test
    public void fingerprintOnNeedsThePinAgainAndOffNeedsNothing() {
        fingerprintDevice(true, true, true);
        MainActivity main = openSettings();
        Switch fingerprintSwitch = main.findViewById(R.id.sFingerprint);
        setPin(main.findViewById(R.id.sPIN), "1234");
        assertTrue(fingerprintSwitch.isEnabled());

        // A too-short PIN and a wrong four-digit PIN both give the same pin_err message and leave
        // fingerprint off.
        for (String wrong : new String[] {"12", "9999"}) {
            fingerprintSwitch.performClick();
            enter(wrong, DialogInterface.BUTTON_POSITIVE);
            assertEquals(context.getString(R.string.pin_err), latestMessage());
            click(DialogInterface.BUTTON_POSITIVE);
            assertFalse(fingerprintSwitch.isChecked());
            assertFalse(auth.isFingerprintEnabled());
        }

        fingerprintSwitch.performClick();
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        assertTrue(fingerprintSwitch.isChecked());
        assertTrue(auth.isFingerprintEnabled());

        // Turning fingerprint off needs no PIN: the click alone clears it, with no dialog.
        fingerprintSwitch.performClick();
        assertFalse(auth.isFingerprintEnabled());
    }

    @Test
    public void fingerprintIsOfferedOnlyWithPinHardwareFingerAndSecureLock() {
        fingerprintDevice(true, true, true);
        MainActivity main = openSettings();
        assertFalse(((Switch) main.findViewById(R.id.sFingerprint)).isEnabled()); // no PIN yet
        setPin(main.findViewById(R.id.sPIN), "1234");
        Switch fingerprintSwitch = main.findViewById(R.id.sFingerprint);
        fingerprintSwitch.performClick();
        enter("1234", DialogInterface.BUTTON_POSITIVE);

        // Each row is {hardware, enrolled, secure} with exactly one condition missing.
        boolean[][] devices = {{false, true, true}, {true, false, true}, {true, true, false}};
        for (boolean[] device : devices) {
            fingerprintDevice(device[0], device[1], device[2]);
            MainActivity again = openSettings();
            assertFalse(((Switch) again.findViewById(R.id.sFingerprint)).isEnabled());
            assertFalse(auth.isFingerprintEnabled()); // the first such device drops the stored fingerprint
        }
    }

    @Test
    public void pinLockGuardsTheStartUntilTheRightPin() {
        // Sets PIN 1234 through Settings, so every later start is locked.
        setPin(openSettings().findViewById(R.id.sPIN), "1234");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // MainActivity starts the lock for a result; the shadow records that intent instead of
        // launching it.
        ShadowActivity.IntentForResult lock = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VerifyPINActivity.class.getName(), lock.intent.getComponent().getClassName());
        // Nothing is placed in flMain while the lock screen is pending.
        assertNull(shown(main));

        // The lock screen is built from the exact intent MainActivity started, as the system would
        // start it.
        VerifyPINActivity verify = Robolectric.buildActivity(VerifyPINActivity.class, lock.intent).setup().get();
        ((EditText) verify.findViewById(R.id.etPIN)).setText("4321");
        verify.findViewById(R.id.btnOK).performClick();
        assertEquals(context.getString(R.string.verify_failed), latestMessage());
        // A wrong PIN shows verify_failed and keeps the lock screen open for another try.
        assertFalse(verify.isFinishing());

        ((EditText) verify.findViewById(R.id.etPIN)).setText("1234");
        verify.findViewById(R.id.btnOK).performClick();
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // Main is paused and stopped before the result arrives and then restarted, the lifecycle
        // of returning from the lock; only then does the OTP tab appear.
        controller.pause().stop();
        shadowOf(main).receiveResult(lock.intent, shadowOf(verify).getResultCode(), null);
        controller.restart().resume();
        assertTrue(shown(main) instanceof OtpFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void leavingTheLockClosesTheAppAndFingerprintUnlocksWhileItsPinMatches() {
        fingerprintDevice(true, true, true);
        MainActivity settings = openSettings();
        setPin(settings.findViewById(R.id.sPIN), "1234");
        settings.findViewById(R.id.sFingerprint).performClick();
        enter("1234", DialogInterface.BUTTON_POSITIVE);

        // Unlike the @Before reset, this one is needed in the middle of the test, after Settings
        // has been used.
        auth.setUnlocked(false); // the PIN typed in Settings unlocked this run; a new start begins locked
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent lock = shadowOf(main).getNextStartedActivity();
        VerifyPINActivity verify = Robolectric.buildActivity(VerifyPINActivity.class, lock).setup().get();
        // The shadow reports a successful match to the callback VerifyPINActivity registered;
        // idling runs the resulting unlock.
        fingerprints().authenticationSucceeds();
        idle();
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // A fingerprint no longer unlocks once the PIN differs from the one it stored.
        auth.setPin("5678");
        // Reuses the lock intent: after setPin("5678") the PIN the fingerprint stored as "1234" no
        // longer matches, so a match does not finish the screen.
        verify = Robolectric.buildActivity(VerifyPINActivity.class, lock).setup().get();
        fingerprints().authenticationSucceeds();
        idle();
        assertFalse(verify.isFinishing());

        // Backing out of the lock finishes it, and passing its result to MainActivity finishes the
        // whole app.
        verify.onBackPressed();
        assertTrue(verify.isFinishing());
        shadowOf(main).receiveResult(lock, shadowOf(verify).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowsVersionAndTenLogoTapsToggleScreenshots() {
        MainActivity main = openSettings();
        assertTrue(secure(main));
        assertEquals(context.getString(R.string.version, "1.0"), ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());

        // Nine taps on the logo do nothing visible; the tenth shows the enabled_screenshot toast.
        for (int i = 0; i < 9; i++) main.findViewById(R.id.ivLogo).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        main.findViewById(R.id.ivLogo).performClick();
        assertEquals(context.getString(R.string.enabled_screenshot), ShadowToast.getTextOfLatestToast());
        // Activities created after the toggle, MainActivity and the lock screen alike, come up
        // without FLAG_SECURE.
        assertFalse(secure(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertFalse(secure(Robolectric.buildActivity(VerifyPINActivity.class).setup().get()));

        // Ten more taps switch protection back on for new activities and show disabled_screenshot.
        for (int i = 0; i < 10; i++) main.findViewById(R.id.ivLogo).performClick();
        assertEquals(context.getString(R.string.disabled_screenshot), ShadowToast.getTextOfLatestToast());
        assertTrue(secure(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertTrue(secure(Robolectric.buildActivity(VerifyPINActivity.class).setup().get()));
    }
}
