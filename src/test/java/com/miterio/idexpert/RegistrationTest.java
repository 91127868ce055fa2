/*
 * Drives the registration screens under Robolectric against a RegistrationServer started for each
 * test, checking what each path shows, stores and sends. Each test opens RegisterActivity or
 * URLRegisterActivity through the helpers and feeds it input: a scanned code, a typed key or a
 * link intent. It then uses outcome to wait until the screen finishes, starts another screen or
 * shows a new AlertDialog, and compares the dialog's message with a string resource. State is
 * shared through the default SharedPreferences (consent flag, device ID, push id), the
 * ProfileStore and AuthManager singletons, and server.requests, which holds the bodies the app
 * sent, in order. Expected device IDs, check digits and encrypted keys are recomputed here with
 * the app's own DigestUtil, HexUtil and PrefsCipher, so the assertions follow the app's formulas
 * rather than fixed strings.
 */
package com.miterio.idexpert;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.storage.AuthManager;
import app.storage.PrefsCipher;
import app.storage.ProfileStore;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.PermissionActivity;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.controller.URLRegisterActivity;
import com.miterio.idexpert.controller.VerifyPINActivity;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.util.DigestUtil;
import com.miterio.idexpert.model.util.HexUtil;
import com.miterio.idexpert.model.util.PushRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;

import standin.RegistrationServer;

/** Registration end to end against the stand-in server: consent, device ID, QR, typed keys, link. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Started in setUp and stopped in tearDown, so every test sees an empty requests list and
     * asserts on the first body by prefix.
     */
    private RegistrationServer server;
    private Application app;
    /**
     * The same default preferences the screens read and write; tests look at READ_DONE_PERMISSION,
     * PREF_DEVICE_ID, PREF_PUSH_ID and ProfileList through it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A new server per test, and TestSupport marks the device online before any screen is
        // built, since screens read that state when they start.
        server = TestSupport.startServer();
        TestSupport.setOnline(true);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted, so the screens ask no location question in between.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A phone always has one; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3c9d0e7a41f25b86");
    }

    @After
    public void tearDown() {
        server.stop();
        // AuthManager is a singleton, so the unlocked flag a PIN test may set is cleared here
        // instead of carrying into the next test.
        AuthManager.getInstance().setUnlocked(false);
    }

    @Test
    public void consentAgreeGoesOnToRegistrationDisagreeGoesHome() {
        // Without READ_DONE_PERMISSION set, building the registration screen must first start the
        // consent screen, whose intent is reused below.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Intent consent = shadowOf(register).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), consent.getComponent().getClassName());

        // Two separate consent screens are built from the same intent so that disagree and agree
        // can each be checked from a fresh start.
        PermissionActivity disagree = Robolectric.buildActivity(PermissionActivity.class, consent).setup().get();
        disagree.findViewById(R.id.btn_disagree).performClick();
        assertTrue(shadowOf(disagree).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(prefs.getBoolean("READ_DONE_PERMISSION", false));

        PermissionActivity agree = Robolectric.buildActivity(PermissionActivity.class, consent).setup().get();
        agree.findViewById(R.id.btn_read_done).performClick();
        assertTrue(prefs.getBoolean("READ_DONE_PERMISSION", false));
        assertTrue(agree.isFinishing());
        // The registration screen only fills in the device ID once the consent result is delivered
        // back to it, so the agree result is passed on by hand.
        shadowOf(register).receiveResult(consent, shadowOf(agree).getResultCode(), null);
        String code = prefs.getString("PREF_DEVICE_ID", null);
        // The ten-character code is shown split after five characters, e.g. 1A2B3C4D5E is shown as
        // 1A2B3-C4D5E.
        assertEquals(app.getString(R.string.deviceid, code.substring(0, 5) + "-" + code.substring(5)), text(register, R.id.tvDeviceID));
    }

    @Test
    public void deviceIdIsDerivedFromAndroidIdShownAndStored() {
        String androidId = "5f0e2c91a7b34d68";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        RegisterActivity a = openRegister(false);

        // Ten hex characters are taken from positions 10 to 19 of the digest of the Android ID, in
        // upper case; the first nine are the body and the tenth is a check digit.
        String hex = HexUtil.bytesToHex(DigestUtil.digest(androidId.getBytes(UTF_8), 1)).substring(10, 20).toUpperCase();
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            // Even positions are doubled and any result over 15 has 15 taken off. For a body of
            // A00000000: A doubled is 20, reduced to 5, so the sum is 5 and the check digit is (16
            // - 5) % 16 = 11, i.e. B.
            int v = Character.digit(hex.charAt(i), 16) * (i % 2 == 0 ? 2 : 1);
            sum += v > 15 ? v - 15 : v;
        }
        // The outer % 16 keeps the digit in 0..F when the sum is already a multiple of 16: (16 -
        // 0) % 16 gives 0.
        String code = hex.substring(0, 9) + Integer.toHexString((16 - sum % 16) % 16).toUpperCase();
        assertEquals(code, prefs.getString("PREF_DEVICE_ID", null));
        assertEquals(app.getString(R.string.deviceid, code.substring(0, 5) + "-" + code.substring(5)), text(a, R.id.tvDeviceID));
    }

    @Test
    public void scannedProfileRegistersWithServer() throws Exception {
        RegisterActivity a = openRegister(true);
        // A code without checkSum takes the online path, and null from scan means no dialog was
        // shown.
        assertNull(scan(a, qr(profile("SN20240001A7", "alice", null))));

        assertRegistered(a, "SN20240001A7");
        // The body carries the fields in this fixed order, with the device ID and push id exactly
        // as stored in preferences.
        assertTrue(server.requests.get(0).startsWith("action=UserRegister&account=alice&registerId=R-1&deviceId="
                + prefs.getString("PREF_DEVICE_ID", null) + "&pushId=" + prefs.getString("PREF_PUSH_ID", null)
                + "&mobileType=1&motpSn=SN20240001A7"));
        assertTrue(ProfileStore.getInstance().findProfileBySn("SN20240001A7").isEnablePush());
        // The account name must not appear in plain text under ProfileList after registration.
        assertFalse(prefs.getString("ProfileList", "").contains("alice"));
    }

    @Test
    public void scannedProfileWithChecksumIsStoredAndUploadsPushId() throws Exception {
        RegisterActivity a = openRegister(true);
        // The checkSum is the last ten hex characters of the device-ID digest; a match makes the
        // app register offline and only upload the push id.
        byte[] deviceHash = DigestUtil.digest(prefs.getString("PREF_DEVICE_ID", null).getBytes(UTF_8), 256);
        String hex = HexUtil.bytesToHex(deviceHash);
        // The ik is encrypted with the device hash itself as the key, so only this device can read
        // it.
        JSONObject json = profile("SN20240002B8", "bob", encrypt(deviceHash, "bob-initial-key"));
        json.put("checkSum", hex.substring(hex.length() - 10));
        assertNull(scan(a, qr(json)));

        assertRegistered(a, "SN20240002B8");
        assertTrue(server.requests.get(0).startsWith("action=offlineUploadPushId&account=bob&pushId="
                + prefs.getString("PREF_PUSH_ID", null) + "&motpSn=SN20240002B8"));
        Profile stored = ProfileStore.getInstance().findProfileBySn("SN20240002B8");
        assertTrue(stored.isSandEnablePush());
        // The push key is made from the ik as decrypted under the device ID.
        String ikHash = HexUtil.bytesToHex(DigestUtil.digest("bob-initial-key".getBytes(UTF_8), 256));
        // The push key is 64 hex characters: the first 32 of the ik's digest followed by the first
        // 32 of the device hash.
        assertEquals(ikHash.substring(0, 32) + hex.substring(0, 32), stored.getPushKey());
    }

    @Test
    public void unusableScansShowTheirTexts() throws Exception {
        ProfileStore.getInstance().init(app);
        // One profile is stored up front so that a second scan of the same serial is refused as a
        // duplicate.
        ProfileStore.getInstance().addProfile(new Profile("SN20240003C9", "ik", "carol"));
        RegisterActivity a = openRegister(true);

        // Three unreadable codes in a row change the text to dataParseError3times. The link
        // between them is not counted, and the next bad code (no ik) shows the plain text again.
        assertEquals(app.getString(R.string.dataParseError), scan(a, "not a registration code"));
        // A store link has its own text and does not count as an unreadable code.
        assertEquals(app.getString(R.string.not_correct_qr_code), scan(a, "https://play.google.com/store/apps/details?id=x"));
        assertEquals(app.getString(R.string.dataParseError), scan(a, "still not one"));
        assertEquals(app.getString(R.string.dataParseError3times), scan(a, "and again"));
        JSONObject noKey = profile("SN20240005E1", "erin", null);
        noKey.remove("ik");
        assertEquals(app.getString(R.string.dataParseError), scan(a, qr(noKey)));

        assertEquals(app.getString(R.string.sn_is_the_same), scan(a, qr(profile("SN20240003C9", "carol", null))));
        JSONObject other = profile("SN20240004D0", "dave", "00");
        // A checkSum that does not match this device's hash stops the scan before any request is
        // made.
        other.put("checkSum", "0123456789");
        assertEquals(app.getString(R.string.device_no_match), scan(a, qr(other)));
        // None of the refused scans reaches the server, and the store still holds only the profile
        // added above.
        assertTrue(server.requests.isEmpty());
        assertEquals(1, ProfileStore.getInstance().getProfileCount());
    }

    @Test
    public void serverRefusalsAndNoAnswerShowLocalTexts() throws Exception {
        RegisterActivity a = openRegister(true);
        // A code made without an account: the server answers 66003.
        assertEquals(app.getString(R.string.error_66003), scan(a, qr(profile("SN20240005E1", null, null))));
        // Server refusals use the error code as the dialog title and a local text as the message.
        assertEquals("66003", title());

        String closedPort;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the connection fails and the timeout text is shown.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = String.valueOf(socket.getLocalPort());
        }
        JSONObject unreachable = profile("SN20240005E1", "erin", null).put("url", "https://localhost:" + closedPort + "/register");
        assertEquals(app.getString(R.string.push_request_timeout), scan(a, qr(unreachable)));

        // Registered here, then the same code is scanned on another phone: the server answers 66203.
        assertNull(scan(a, qr(profile("SN20240005E1", "erin", null))));
        // Clearing preferences and setting a new Android ID makes the app derive a different
        // device ID, as a second phone would.
        prefs.edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
        RegisterActivity other = openRegister(true);
        assertEquals(app.getString(R.string.error_66203), scan(other, qr(profile("SN20240005E1", "erin", null))));
        assertEquals("66203", title());
        // The refused registration adds nothing to the store.
        assertEquals(0, ProfileStore.getInstance().getProfileCount());
    }

    @Test
    public void missingPushIdOffersTryAgainWhichFetchesItAndScansAgain() throws Exception {
        // No push id is stored, so the scan is stopped locally before any request.
        RegisterActivity a = openRegister(false);
        assertEquals(app.getString(R.string.get_pushid_failed), scan(a, qr(profile("SN20240006F2", "frank", null))));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.try_again), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Try again fetches the Firebase token, stores it as PREF_PUSH_ID and reopens the scanner.
        // The scan is not answered here, so no request follows.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), prefs.getString("PREF_PUSH_ID", null));
        assertEquals(CaptureActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void typedShortSerialRegistersOfflineAndZerosRegisterTheDemo() throws Exception {
        RegisterActivity a = openRegister(true);
        String base = "3A7F01C";
        // Seven hex characters plus a check digit over both the serial and the device ID register
        // offline, with no request.
        assertNull(typeKey(a, withCheckDigit(base, prefs.getString("PREF_DEVICE_ID", null))));
        assertRegistered(a, base);
        Profile stored = ProfileStore.getInstance().findProfileBySn(base);
        // The stored ik is the serial encrypted under the app key with the app's own PrefsCipher,
        // not the typed text.
        assertEquals(new PrefsCipher(prefs).encryptToHex(base, appKey(RegisterActivity.class)), stored.getIk());
        assertTrue(stored.isEnablePush());

        RegisterActivity demo = openRegister(true);
        // Eight zeros register the demo profile under serial Demo and keep the ik exactly as
        // typed.
        assertNull(typeKey(demo, "00000000"));
        assertRegistered(demo, "Demo");
        assertEquals("00000000", ProfileStore.getInstance().findProfileBySn("Demo").getIk());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void typedShortSerialAndLengthErrors() throws Exception {
        RegisterActivity a = openRegister(true);
        String good = withCheckDigit("3A7F01C", prefs.getString("PREF_DEVICE_ID", null));
        // The last digit is raised by one modulo 16 (7 becomes 8, F becomes 0), so only the check
        // digit is wrong.
        String wrong = good.substring(0, 7) + Integer.toHexString((Character.digit(good.charAt(7), 16) + 1) % 16).toUpperCase();
        assertEquals(app.getString(R.string.ik_error2), typeKey(a, wrong));
        assertEquals(app.getString(R.string.ik_error), typeKey(a, "  "));
        // Keys of 12, 32 and 33 characters are all refused by length, and the blank key gets its
        // own text.
        assertEquals(app.getString(R.string.ik_length_error), typeKey(a, "0123456789AB"));
        assertEquals(app.getString(R.string.ik_length_error), typeKey(a, "0123456789ABCDEF0123456789ABCDEF"));
        assertEquals(app.getString(R.string.ik_length_error), typeKey(a, "0123456789ABCDEF0123456789ABCDEF0"));
        assertEquals(0, ProfileStore.getInstance().getProfileCount());
    }

    @Test
    public void typedLongKeyIsDecryptedAndRegisters() throws Exception {
        RegisterActivity a = openRegister(true);
        // A long key is the IV hex followed by the ciphertext hex of a whole profile JSON under
        // the app key; the app decrypts it and registers online.
        String key = encrypt(appKey(RegisterActivity.class), profile("SN20240007A3", "grace", null).toString());
        assertNull(typeKey(a, key));
        assertRegistered(a, "SN20240007A3");
        assertTrue(server.requests.get(0).startsWith("action=UserRegister&account=grace&"));
    }

    @Test
    public void linkShowsAccountConfirmActivatesDenyCloses() throws Exception {
        prefs.edit().putBoolean("READ_DONE_PERMISSION", true).apply();
        Intent link = link(profile("SN20240008B4", "heidi", null));
        URLRegisterActivity a = openLink(link).get();
        // The serial is shown as its first five characters, a dash and its last five, e.g.
        // SN202-008B4.
        assertEquals(app.getString(R.string.reg_url_msg, "heidi", "SN202-008B4"), text(a, R.id.tvInfo));

        assertNull(outcome(a, () -> a.findViewById(R.id.btnConfirm).performClick()));
        // A confirmed link registers online and then opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests.get(0).startsWith("action=UserRegister&account=heidi&"));
        assertNotNull(ProfileStore.getInstance().findProfileBySn("SN20240008B4"));

        URLRegisterActivity denied = openLink(link(profile("SN20240009C5", "ivan", null))).get();
        denied.findViewById(R.id.btnDeny).performClick();
        assertTrue(denied.isFinishing());
        // Deny only closes the screen; the request count stays at the one from the confirmed link.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void linkReadBeforeThePushIdIsStoredTriesAgainThenConfirms() throws Exception {
        prefs.edit().putBoolean("READ_DONE_PERMISSION", true).apply();
        // Built with setup() instead of openLink, so onResume reads the link before the push token
        // is stored and the screen reports that it cannot register.
        URLRegisterActivity a = Robolectric.buildActivity(URLRegisterActivity.class, link(profile("SN20240011E7", "kim", null))).setup().get();
        assertEquals(app.getString(R.string.unble_to_register), text(a, R.id.tvInfo));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.try_again), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String shown = app.getString(R.string.reg_url_msg, "kim", "SN202-011E7");
        // Try again fetches the token and then redraws the info text; the loop waits for that
        // text.
        TestSupport.idleUntil(() -> text(a, R.id.tvInfo).equals(shown));
        assertEquals(shown, text(a, R.id.tvInfo));
        // Every dialog shown on this path must be dismissed once the info appears, and confirm
        // must be enabled.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        assertTrue(a.findViewById(R.id.btnConfirm).isEnabled());
        assertNull(outcome(a, () -> a.findViewById(R.id.btnConfirm).performClick()));
        assertNotNull(ProfileStore.getInstance().findProfileBySn("SN20240011E7"));
    }

    @Test
    public void linkAsksForPinFirstWhenLocked() throws Exception {
        prefs.edit().putBoolean("READ_DONE_PERMISSION", true).apply();
        AuthManager.getInstance().init(app);
        // With a PIN set, AuthManager is locked, so resuming the link screen asks for the PIN
        // first and leaves the info text empty.
        AuthManager.getInstance().setPin("2468");
        ActivityController<URLRegisterActivity> c = openLink(link(profile("SN20240010D6", "judy", null)));
        URLRegisterActivity a = c.get();
        Intent pin = shadowOf(a).getNextStartedActivity();
        assertEquals(VerifyPINActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("", text(a, R.id.tvInfo));

        VerifyPINActivity verify = Robolectric.buildActivity(VerifyPINActivity.class, pin).setup().get();
        ((EditText) verify.findViewById(R.id.etPIN)).setText("2468");
        verify.findViewById(R.id.btnOK).performClick();
        // The PIN result has to be delivered before the pause and resume below; only then does
        // onResume read the link and show the account.
        shadowOf(a).receiveResult(pin, shadowOf(verify).getResultCode(), null);
        c.pause().resume();
        assertEquals(app.getString(R.string.reg_url_msg, "judy", "SN202-010D6"), text(a, R.id.tvInfo));
    }

    // ---- helpers ----

    /** The registration screen after consent; with pushId, the push id stored as the app's PushRegistrar stores it. */
    private RegisterActivity openRegister(boolean pushId) {
        prefs.edit().putBoolean("READ_DONE_PERMISSION", true).apply();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        if (pushId) {
            // Runs the app's own token registration and waits until it has written PREF_PUSH_ID.
            new PushRegistrar(a).registerPushToken();
            TestSupport.idleUntil(() -> prefs.contains("PREF_PUSH_ID"));
        }
        return a;
    }

    /**
     * Opens a link. Its onCreate asks for the push token; the main looper runs before onResume reads the
     * link, standing in for a token that an earlier start of the app already stored.
     */
    private ActivityController<URLRegisterActivity> openLink(Intent link) {
        ActivityController<URLRegisterActivity> c = Robolectric.buildActivity(URLRegisterActivity.class, link).create();
        // The wait sits between create and start, so the token is in place before onResume reads
        // the link.
        TestSupport.idleUntil(() -> prefs.contains("PREF_PUSH_ID"));
        return c.start().resume().visible();
    }

    private JSONObject profile(String sn, String account, String ik) throws Exception {
        // org.json drops a key put with null, so a missing account is written as JSONObject.NULL
        // to keep the key present with a null value.
        return new JSONObject().put("url", TestSupport.url(server, "/register")).put("sn", sn)
                .put("ik", ik == null ? "0123456789abcdef" : ik).put("account", account == null ? JSONObject.NULL : account)
                .put("registerId", "R-1");
    }

    private static String qr(JSONObject json) throws Exception {
        // The scanner returns the URL-encoded JSON text, which the app must decode.
        return URLEncoder.encode(json.toString(), "UTF-8");
    }

    /** Link data: URL-safe base64 of what a typed long key holds. */
    private Intent link(JSONObject json) throws Exception {
        String payload = encrypt(appKey(URLRegisterActivity.class), json.toString());
        String data = Base64.encodeToString(payload.getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("idexpert").authority("register")
                .appendQueryParameter("data", data).build());
    }

    /** The app's key, from its resources and the screen's key part, as the screen forms it. */
    private byte[] appKey(Class<? extends Activity> screen) throws Exception {
        // appKey is an instance field, so a fresh instance of the screen is made to read its
        // value.
        Field part = screen.getDeclaredField("appKey");
        part.setAccessible(true);
        Object middle = part.get(screen.getDeclaredConstructor().newInstance());
        // The hex key is the aksdjf resource, then the screen's part, then the vrni resource,
        // converted to bytes.
        return HexUtil.hexToBytes(app.getString(R.string.aksdjf) + middle + app.getString(R.string.vrni));
    }

    /** Hex IV followed by the hex AES-CBC ciphertext, made with the app's PrefsCipher and a fresh IV. */
    private String encrypt(byte[] key, String text) throws Exception {
        SharedPreferences own = app.getSharedPreferences("test-cipher", 0);
        // A separate cleared preferences file ensures the IV read below is the one this encryption
        // just wrote.
        own.edit().clear().commit();
        byte[] data = new PrefsCipher(own).encryptBytes(key, text.getBytes(UTF_8));
        return own.getString("IV", null) + HexUtil.bytesToHex(data);
    }

    /** The serial's check digit: doubled even positions of the serial and of the device ID, sum to a multiple of 16. */
    private static String withCheckDigit(String base, String deviceId) {
        int sum = 0;
        // Unlike the device ID check, doubled values are not reduced here. For 3A7F01C the terms
        // are 6, 10, 14, 15, 0, 1, 24, which sum to 70; if the device ID added nothing, 70 % 16 =
        // 6 would give check digit A.
        for (int i = 0; i < base.length(); i++) sum += Character.digit(base.charAt(i), 16) * (i % 2 == 0 ? 2 : 1);
        for (int i = 0; i < deviceId.length(); i++) sum += Character.digit(deviceId.charAt(i), 16) * (i % 2 == 0 ? 2 : 1);
        return base + Integer.toHexString((16 - sum % 16) % 16).toUpperCase();
    }

    /** Clicks scan and answers with the scanned text the way the zxing scanner returns it. */
    private static String scan(RegisterActivity a, String text) {
        a.findViewById(R.id.ibQRCode).performClick();
        Intent scanner = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The result carries the text under the zxing Intents.Scan.RESULT extra, as the real
        // scanner would return it.
        return outcome(a, () -> shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text)));
    }

    private static String typeKey(RegisterActivity a, String key) {
        a.findViewById(R.id.btnInputIk).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.etIk)).setText(key);
        // Pressing OK on the input dialog submits the typed key; outcome then reports any error
        // text.
        return outcome(a, () -> input.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    /** Runs the step until the screen closes, starts another or shows a dialog; returns the dialog's message or null. */
    private static String outcome(Activity a, Runnable step) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        step.run();
        // Waiting ends on any of three endings: success finishes the screen, a redirect starts
        // another screen, and an error shows a dialog.
        TestSupport.idleUntil(() -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before
                || shadowOf(a).peekNextStartedActivity() != null);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // Dialogs are compared by identity, not by message, so two identical error texts in a row
        // still count as a new dialog.
        return after == before ? null : shadowOf(after).getMessage().toString();
    }

    private static String title() {
        // Reads the title of the latest dialog, which server refusals set to the error code.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private void assertRegistered(RegisterActivity a, String sn) {
        // Success means the screen closes with RESULT_OK and the profile can be found by its
        // serial.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNotNull(ProfileStore.getInstance().findProfileBySn(sn));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
