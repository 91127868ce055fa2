/*
 * Robolectric tests for push sign-in: they register a profile through the real start, consent and
 * QR-scan screens, deliver gateway data messages to PushService, and answer them on MainActivity's
 * Push tab, on PushSIActivity, or through a PIN or fingerprint. Each test then checks the HTTP
 * requests RegistrationServer recorded and what ProfileStore, PushHistory and PushRecordStore
 * hold. setUp clears those singletons' static instance fields by reflection and starts a new
 * server; tearDown stops it. push() makes the server hold a message, so a manual fetch can find
 * it, and builds the data map; deliver() hands that map to a new PushService. Asynchronous
 * outcomes are awaited with TestSupport.idleUntil, which idles until a condition holds.
 */
package com.miterio.idexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.PermissionActivity;
import com.miterio.idexpert.controller.PushSIActivity;
import com.miterio.idexpert.controller.RecordSIActivity;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.controller.VerifyPINActivity;
import com.miterio.idexpert.controller.fragments.PushFragment;
import com.miterio.idexpert.controller.service.PushService;
import com.miterio.idexpert.model.data.PushData;
import com.miterio.idexpert.model.util.DigestUtil;
import com.miterio.idexpert.model.util.HexUtil;
import com.miterio.idexpert.model.view.ProgressCircleView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.security.HmacSigner;
import app.storage.AuthManager;
import app.storage.PrefsCipher;
import app.storage.ProfileStore;
import app.storage.PushHistory;
import app.storage.PushRecordStore;
import standin.RegistrationServer;

/** Push sign-in jobs, driven through MainActivity's tabs, PushService and PushSIActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The profile's serial; the Push tab shows it grouped as 11111-22222.
     */
    private static final String SN = "1111122222";
    /**
     * The challenge every push carries; signature() signs this same value to predict the request
     * parameter.
     */
    private static final String CHALLENGE = "00c0ffee";

    /**
     * A new server per test, started in setUp, stopped in tearDown and by the tests that simulate
     * no answer.
     */
    private RegistrationServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The stores are singletons and the sandbox outlives a test: start each test from scratch.
        for (Class<?> store : new Class<?>[] {ProfileStore.class, PushHistory.class, PushRecordStore.class, AuthManager.class}) {
            // Nulls each store's static instance field, so the next getInstance() cannot return an
            // object left over from an earlier test.
            setStatic(store, "instance", null);
        }
        // Resets PushFragment's static hasPushRecords flag for the same reason.
        setStatic(PushFragment.class, "hasPushRecords", false);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Allows overlays by default, so PushService may open PushSIActivity directly; one test
        // turns this off to force a notification.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Every test starts online; register() changes this only for the moment its scan result is
        // delivered.
        TestSupport.setOnline(true);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Some tests have already stopped the server, so stop runs twice in those.
        server.stop();
    }

    /**
     * Reflection reaches private static fields; null as the target is correct because the fields
     * are static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private String url(String path) {
        return TestSupport.url(server, path);
    }

    /**
     * Registers profile SN as a user does on a first start: MainActivity opens registration, the
     * user agrees to the consent screen and scans a QR code. With a checkSum the profile is stored
     * with push off and, when online, waits for the server to turn push on; without one push is on.
     */
    private void register(boolean checksum, boolean online) throws Exception {
        // With no profile stored, the first start of MainActivity opens registration, read back
        // here as its next started activity.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent registerIntent = shadowOf(first.get()).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
        // RegisterActivity opens the consent screen first; its result is fed back before the scan
        // can start.
        Intent consentIntent = shadowOf(register).getNextStartedActivity();
        PermissionActivity consent = Robolectric.buildActivity(PermissionActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.btn_read_done).performClick();
        shadowOf(register).receiveResult(consentIntent, shadowOf(consent).getResultCode(), null);

        // The QR payload: server URLs built from the server's path, the serial, account,
        // registerId and a plain hex ik.
        JSONObject profile = new JSONObject().put("url", url("/register")).put("sn", SN).put("account", "alice")
                .put("registerId", "R1").put("PGURL", url("/PushGateway/PS")).put("ik", "0123456789abcdef0123456789abcdef");
        if (checksum) {
            // The ik is encrypted under the SHA-256 of the device id, the checkSum names that id.
            String deviceId = PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_DEVICE_ID", null);
            // The key is the SHA-256 of the stored PREF_DEVICE_ID; checkSum is the last ten hex
            // characters of that hash.
            byte[] key = DigestUtil.digest(deviceId.getBytes(), 256);
            String hash = HexUtil.bytesToHex(key);
            PrefsCipher cipher = new PrefsCipher(PreferenceManager.getDefaultSharedPreferences(app));
            profile.put("checkSum", hash.substring(hash.length() - 10))
                    .put("ik", "00000000000000000000000000000000" + cipher.encryptToHex("0123456789abcde", key));
        }
        // The QR button starts a scanner activity whose intent is captured so a scan result can be
        // returned for it.
        register.findViewById(R.id.ibQRCode).performClick();
        Intent scan = shadowOf(register).getNextStartedActivity();
        // The online flag applies while the scan result is handled, so register(true, false)
        // stores a profile that never reached the server to turn push on.
        TestSupport.setOnline(online);
        // SCAN_RESULT carries the profile JSON URL-encoded, as the scanner would return it.
        shadowOf(register).receiveResult(scan, RegisterActivity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", URLEncoder.encode(profile.toString(), "UTF-8")));
        TestSupport.idleUntil(register::isFinishing);
        TestSupport.setOnline(true);
        assertTrue("registered", register.isFinishing());
        // The first MainActivity is stopped so it does not count as the app in front when later
        // pushes arrive.
        first.pause().stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by whole seconds, which drives countdowns and animations without
     * real waiting.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Builds a fresh start of the app and runs its posted start-up work.
     */
    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static void tap(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        idle();
    }

    /** The Push tab ignores a click within a second (wall clock) of the one before. */
    private static void press(View view) throws InterruptedException {
        // The guard uses the wall clock, which looper idling does not move, so a real one-second
        // sleep is needed.
        Thread.sleep(1000);
        view.performClick();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for a request to the stand-in that contains every part. */
    private void awaitRequest(String... parts) {
        TestSupport.idleUntil(() -> findRequest(parts) != null);
        assertNotNull("request with " + String.join(", ", parts) + " in " + server.requests, findRequest(parts));
    }

    /**
     * Returns the first recorded request containing every part, or null; the server's monitor is
     * held while its list is read.
     */
    private String findRequest(String... parts) {
        synchronized (server) {
            for (String request : server.requests) {
                boolean all = true;
                for (String part : parts) all &= request.contains(part);
                if (all) return request;
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** A push for sn that the stand-in holds, as the gateway's data message carries it. */
    private Map<String, String> push(String sn, String pgId, int vt, long requestTime) throws Exception {
        // requestTime is in seconds and vt is the validity in seconds: vt 3 followed by four idle
        // seconds times out.
        String msg = new JSONObject().put("sn", sn).put("account", "alice").put("vt", vt).put("Url", url("/PushGateway/PS"))
                .put("PG_ID", pgId).put("challenge", CHALLENGE).put("message", "Sign in to Portal")
                .put("requestTime", requestTime).toString();
        // Holding the message lets get_unverified_push return it, so a hand fetch finds the same
        // push that was delivered.
        server.hold("Push Logon", msg);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Push Logon");
        data.put("msg", msg);
        return data;
    }

    private Map<String, String> push(String pgId, int vt) throws Exception {
        // Stamps the request time as now, in seconds.
        return push(SN, pgId, vt, System.currentTimeMillis() / 1000);
    }

    private static void deliver(Map<String, String> data) {
        // A new service for every message; onMessageReceived is called directly with the data map.
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        idle();
    }

    /** The PushSIActivity that PushService started, opened as the system opens it. */
    private PushSIActivity openPushScreen() {
        // The service starts the screen from the application context, so the application shadow
        // records the intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PushSIActivity.class.getName(), intent.getComponent().getClassName());
        PushSIActivity screen = Robolectric.buildActivity(PushSIActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Linear search of the history by PG_ID; null when no record exists.
     */
    private static PushData record(String pgId) {
        for (PushData record : PushHistory.getInstance().getRecords()) {
            if (pgId.equals(record.getPgId())) return record;
        }
        return null;
    }

    /**
     * The expected request parameter: the HMAC of CHALLENGE under the selected profile's push key.
     */
    private static String signature() {
        return "signature=" + HmacSigner.sign(ProfileStore.getInstance().getSelectedProfile().getPushKey(), CHALLENGE);
    }

    private static int drawable(android.app.Activity activity, int id) {
        // Compares by the resource id the drawable was inflated from rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int pushTabIcon(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bnvMain);
        // The Push tab is the second bottom-navigation item; its icon shows whether push is on.
        return shadowOf(nav.getMenu().getItem(1).getIcon()).getCreatedFromResId();
    }

    private static void ok() {
        // Presses Positive on the latest dialog and runs what it posts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void enablePushPostsToGatewayAndCancelWithdraws() throws Exception {
        register(true, false);
        MainActivity main = openMain();
        tap(main, R.id.navPush);
        String off = main.getString(R.string.not_enable_yet, "alice", "11111-22222");
        assertEquals(off, text(main, R.id.tvPushInfo));
        assertEquals(main.getString(R.string.i_want_enable), text(main, R.id.btnEnablePush));

        main.findViewById(R.id.btnEnablePush).performClick();
        // The token is read after the click because enabling fetches it and saves it as
        // PREF_PUSH_ID.
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PUSH_ID", null);
        awaitRequest("action=offlineUploadPushId", "pushId=" + token, "motpSn=" + SN);
        TestSupport.idleUntil(() -> text(main, R.id.btnEnablePush).equals(main.getString(R.string.cancel)));
        // Enabling also contacts the register gateway, in addition to the upload checked above.
        assertTrue(server.paths.contains("/RegisterGateway/GatewayServlet"));
        assertEquals(main.getString(R.string.wait_enable_info, "alice", "11111-22222"), text(main, R.id.tvPushInfo));

        // Cancel follows within a second of the enable click, so press() waits out the guard.
        press(main.findViewById(R.id.btnEnablePush));
        awaitRequest("action=offlineCancelPushActivate", "motpSn=" + SN);
        TestSupport.idleUntil(() -> text(main, R.id.tvPushInfo).equals(off));
        assertEquals(main.getString(R.string.i_want_enable), text(main, R.id.btnEnablePush));
    }

    @Test
    public void enablePushWithoutAnswerResetsTheTab() throws Exception {
        register(true, false);
        MainActivity main = openMain();
        tap(main, R.id.navPush);
        // With the server stopped, enabling gets no answer and ends in push_request_timeout,
        // leaving push off.
        server.stop();
        main.findViewById(R.id.btnEnablePush).performClick();
        TestSupport.idleUntil(() -> dialog() != null);
        assertEquals(main.getString(R.string.push_request_timeout), message(dialog()));
        ok();
        assertTrue(shown(main, R.id.btnEnablePush));
        assertEquals(main.getString(R.string.i_want_enable), text(main, R.id.btnEnablePush));
        assertFalse(ProfileStore.getInstance().getSelectedProfile().isSandEnablePush());

        // No push token to be had: the tab offers enabling again.
        FirebaseMessaging.unavailable = new IOException("SERVICE_NOT_AVAILABLE");
        press(main.findViewById(R.id.btnEnablePush));
        idle();
        // Restores the static so later token requests succeed.
        FirebaseMessaging.unavailable = null;
        assertEquals(main.getString(R.string.fcm_failed) + "(-1)", message(dialog()));
        assertTrue(shown(main, R.id.btnEnablePush));
        assertFalse(shown(main, R.id.pbLoading));
    }

    @Test
    public void pushShowsOnPushTabInFrontElseOpensScreenOrNotifies() throws Exception {
        register(false, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        deliver(push("PG1", 60));
        assertEquals(main.getString(R.string.push_logon), text(main, R.id.tvPushTitle));
        assertEquals("Sign in to Portal", text(main, R.id.tvPushInfo));
        assertTrue(shown(main, R.id.btnYes) && shown(main, R.id.btnNo));
        ViewGroup bar = main.findViewById(R.id.rlPushBar);
        // For vt 60 the ring's maximum is at least 59, leaving room for a second passing before
        // the push is shown.
        assertTrue(((ProgressCircleView) bar.getChildAt(0)).getMaxProgress() >= 59);

        // Stopping main puts the app in the background, so the next push opens its own screen.
        controller.pause().stop();
        deliver(push("PG2", 60));
        assertEquals("PG2", PushRecordStore.getInstance().getCurrentPush().getPgId());
        openPushScreen();

        ShadowSettings.setCanDrawOverlays(false);
        deliver(push("PG3", 60));
        // No screen is started without overlay permission; the notification's content intent opens
        // PushSIActivity instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushSIActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void answerOnPushTabSignsTheChallengeAndRecordsIt() throws Exception {
        register(false, true);
        MainActivity main = openMain();
        // Sent 100 seconds ago with vt 600, so time is still left when the push arrives.
        deliver(push(SN, "PG1", 600, System.currentTimeMillis() / 1000 - 100));
        main.findViewById(R.id.btnYes).performClick();
        // Yes sends the challenge with its HMAC and the PG_ID; the record then turns to confirm
        // with a check time.
        awaitRequest("operation=receive_confirm_msg_challenge", "challenge=" + CHALLENGE, signature(), "pg_id=PG1");
        TestSupport.idleUntil(() -> "confirm".equals(record("PG1").getStatus()));
        assertTrue(record("PG1").getCheckTime() > 0);
        // The result icon appears only after the two-second answer display.
        idleFor(2);
        assertEquals(R.drawable.push_confirm, drawable(main, R.id.ivRecordStatus));
        assertTrue(text(main, R.id.tvTimeRecord).contains("\n"));

        deliver(push("PG2", 60));
        main.findViewById(R.id.btnNo).performClick();
        awaitRequest("operation=cancel_confirm_msg", "pg_id=PG2");
        TestSupport.idleUntil(() -> "cancel".equals(record("PG2").getStatus()));
        idleFor(2);
        assertEquals(R.drawable.push_cancel, drawable(main, R.id.ivRecordStatus));
        // Answering No records cancel and leaves no current push.
        assertNull(PushRecordStore.getInstance().getCurrentPush());

        // The next start asks for the pushes that failed since the newest record.
        openMain();
        // Records keep requestTime in milliseconds, and the request sends it in seconds, hence the
        // division.
        awaitRequest("operation=dump_fail_push_msg", "from=" + record("PG2").getRequestTime() / 1000);
    }

    /**
     * Renders the view into an ARGB bitmap to read one pixel of what it actually draws.
     */
    private static int pixel(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }

    /**
     * Native graphics mode makes Canvas drawing produce real pixels for pixel().
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pushTabDrawsTheDotOnTheRingAndOnlyTheLastAnswersMark() throws Exception {
        register(false, true);
        MainActivity main = openMain();
        deliver(push("PG1", 60));
        idleFor(1);
        View circle = ((ViewGroup) main.findViewById(R.id.rlPushBar)).getChildAt(0);
        assertTrue(circle.getWidth() > circle.getHeight());
        // At the horizontal centre, 55 pixels down, the moving dot on the ring must be this blue.
        assertEquals(Color.rgb(39, 120, 185), pixel(circle, circle.getWidth() / 2f, 55));

        main.findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil(() -> "confirm".equals(record("PG1").getStatus()));
        idleFor(2);
        // The push is only held, not delivered; the hand fetch below picks it up.
        push("PG2", 60);
        press(main.findViewById(R.id.btnTryToGetPush));
        TestSupport.idleUntil(() -> shown(main, R.id.btnNo));
        press(main.findViewById(R.id.btnNo));
        TestSupport.idleUntil(() -> "cancel".equals(record("PG2").getStatus()));
        // 400 ms lets the cancel mark's animation finish before sampling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View mark = main.findViewById(R.id.cvConfirm);
        assertEquals(main.getColor(R.color.cancel_red), pixel(mark, mark.getWidth() / 2f, mark.getHeight() / 2f));
        // Where the check mark ends, inside the ring and clear of the cross
        assertEquals(Color.TRANSPARENT, pixel(mark, mark.getWidth() * 0.75f, mark.getHeight() * 0.3f));
    }

    @Test
    public void pushTabTimesOutAndRefusesAnsweredOrUnknownPushes() throws Exception {
        register(false, true);
        MainActivity main = openMain();
        deliver(push("PG1", 3));
        idleFor(4);
        assertEquals(main.getString(R.string.record_status_timeout), message(dialog()));
        awaitRequest("operation=time_out_msg", "pg_id=PG1");
        assertEquals("timeout", record("PG1").getStatus());
        ok();

        // The same message is delivered twice; once answered, the repeat shows the manually
        // verified notice without Yes.
        Map<String, String> answered = push("PG2", 60);
        deliver(answered);
        main.findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil(() -> "confirm".equals(record("PG2").getStatus()));
        idleFor(2);
        deliver(answered);
        assertEquals(main.getString(R.string.this_push_has_been_manually_verified), message(dialog()));
        assertFalse(shown(main, R.id.btnYes));
        ok();

        // A push for a serial with no profile is refused with match_failed and cancelled on the
        // server, and the selected profile stays SN.
        deliver(push("9999988888", "PG3", 60, System.currentTimeMillis() / 1000));
        assertEquals(main.getString(R.string.match_failed), message(dialog()));
        ok();
        awaitRequest("operation=cancel_confirm_msg", "pg_id=PG3");
        TestSupport.idleUntil(() -> "cancel".equals(record("PG3").getStatus()));
        idleFor(2);
        assertEquals(SN, ProfileStore.getInstance().getSelectedProfile().getSn());

        deliver(push("PG4", 60));
        // With the server gone after delivery, Yes times out, yet the check time is recorded and
        // the current push is cleared.
        server.stop();
        main.findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil(() -> message(dialog()).equals(main.getString(R.string.push_request_timeout)));
        ok();
        assertTrue(record("PG4").getCheckTime() > 0);
        assertNull(PushRecordStore.getInstance().getCurrentPush());
    }

    @Test
    public void answerOnPushScreenWhenAppIsNotInFront() throws Exception {
        register(false, true);
        deliver(push("PG1", 60));
        PushSIActivity screen = openPushScreen();
        assertEquals(screen.getString(R.string.push_logon), text(screen, R.id.tvTitle));
        assertEquals("Sign in to Portal", text(screen, R.id.tvMsg));
        screen.findViewById(R.id.btnYes).performClick();
        awaitRequest("operation=receive_confirm_msg_challenge", signature(), "pg_id=PG1");
        TestSupport.idleUntil(() -> "confirm".equals(record("PG1").getStatus()));
        assertTrue(shown(screen, R.id.cvConfirm));
        idleFor(2);
        assertTrue(screen.isFinishing());

        // A push delivered 30 days after its request has no time left.
        deliver(push(SN, "PG2", 60, System.currentTimeMillis() / 1000 - 30 * 24 * 3600));
        PushSIActivity late = openPushScreen();
        assertEquals(late.getString(R.string.record_status_timeout), message(dialog()));
        awaitRequest("operation=time_out_msg", "pg_id=PG2");
    }

    @Test
    public void pushScreenAsksPinFirstOrTakesFingerprint() throws Exception {
        register(false, true);
        // With a PIN set, PushSIActivity asks for it before showing Yes and No.
        AuthManager.getInstance().setPin("1234");
        deliver(push("PG0", 60));
        PushSIActivity rightPinScreen = openPushScreen();
        ((EditText) dialog().findViewById(R.id.etPin)).setText("1234");
        ok();
        rightPinScreen.findViewById(R.id.btnYes).performClick();
        awaitRequest("operation=receive_confirm_msg_challenge", signature(), "pg_id=PG0");
        TestSupport.idleUntil(() -> "confirm".equals(record("PG0").getStatus()));
        assertTrue(record("PG0").getCheckTime() > 0);
        assertNull(PushRecordStore.getInstance().getCurrentPush());
        // After the answer, the store keeps neither a current push nor a queued one.
        assertTrue(PushRecordStore.getInstance().getPushes().isEmpty());
        idleFor(2);
        // The next start, once unlocked, has nothing left to answer.
        AlertDialog before = dialog();
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        Intent lock = shadowOf(next.get()).getNextStartedActivity();
        VerifyPINActivity verify = Robolectric.buildActivity(VerifyPINActivity.class, lock).setup().get();
        ((EditText) verify.findViewById(R.id.etPIN)).setText("1234");
        verify.findViewById(R.id.btnOK).performClick();
        next.pause().stop();
        shadowOf(next.get()).receiveResult(lock, shadowOf(verify).getResultCode(), null);
        next.restart().resume();
        idle();
        // assertSame shows the unlocked start opened no new dialog for an already answered push.
        assertSame(before, dialog());
        assertEquals("confirm", record("PG0").getStatus()); // as stored, read back by the new start
        next.pause().stop();
        AuthManager.getInstance().setUnlocked(false); // each start of the app begins locked

        deliver(push("PG1", 60));
        PushSIActivity pinScreen = openPushScreen();
        // Three wrong PINs: the first two show verify_failed_time with 2 then 1 attempts left, and
        // the third cancels the push.
        for (int left = 2; left >= 0; left--) {
            AlertDialog pin = dialog();
            ((EditText) pin.findViewById(R.id.etPin)).setText("0000");
            pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            if (left > 0) {
                assertEquals(pinScreen.getString(R.string.verify_failed_time, left), message(dialog()));
                ok();
            }
        }
        awaitRequest("operation=cancel_confirm_msg", "pg_id=PG1");
        TestSupport.idleUntil(() -> shown(pinScreen, R.id.cvConfirm));
        idleFor(2);
        assertTrue(pinScreen.isFinishing());

        // Fingerprint is enabled with the right PIN and the device made capable, so the next
        // screen waits for a finger instead of showing Yes.
        AuthManager.getInstance().enableFingerprint("1234");
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ((ShadowKeyguardManager) Shadow.extract(app.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(true);
        deliver(push("PG2", 60));
        PushSIActivity screen = openPushScreen();
        assertFalse(shown(screen, R.id.btnYes));
        assertTrue(shown(screen, R.id.ivPressFinger) && shown(screen, R.id.btnFingerNo));
        fingerprints.authenticationSucceeds();
        idle();
        awaitRequest("operation=receive_confirm_msg_challenge", signature(), "pg_id=PG2");
        TestSupport.idleUntil(() -> "confirm".equals(record("PG2").getStatus()));

        // A push for no stored profile stops the sensor, also once the screen has resumed.
        deliver(push("9999988888", "PG3", 60, System.currentTimeMillis() / 1000));
        openPushScreen();
        // The shadow throws when no authentication is pending, which shows the screen released the
        // sensor after match_failed.
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
        assertEquals(app.getString(R.string.match_failed), message(dialog()));
        // And when the app, opened now, shows it on its Push tab.
        openMain();
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
        assertEquals(app.getString(R.string.match_failed), message(dialog()));
    }

    @Test
    public void firstPushTurningPushOnLightsThePushTabIcon() throws Exception {
        // Registered with a checkSum while online: push waits for the server, so the tab icon
        // starts as cloud-off and the first push turns push on.
        register(true, true);
        MainActivity main = openMain();
        assertEquals(R.drawable.ic_cloud_off_black_24dp, pushTabIcon(main));
        deliver(push("PG1", 60));
        assertTrue(ProfileStore.getInstance().getSelectedProfile().isEnablePush());
        assertEquals(R.drawable.ic_wb_cloudy_black_24dp, pushTabIcon(main));
    }

    @Test
    public void fetchByHandShowsTheHeldPushOnceWithOneCountdown() throws Exception {
        register(false, true);
        MainActivity main = openMain();
        tap(main, R.id.navPush);
        push("PG1", 10);
        main.findViewById(R.id.btnTryToGetPush).performClick();
        awaitRequest("operation=get_unverified_push", "sn=" + SN);
        TestSupport.idleUntil(() -> shown(main, R.id.btnYes));
        assertEquals(main.getString(R.string.push_logon), text(main, R.id.tvPushTitle));
        assertEquals(1, PushRecordStore.getInstance().getPushes().size());
        idleFor(6);
        assertNull(findRequest("operation=time_out_msg"));
        assertTrue(shown(main, R.id.btnYes));
    }

    @Test
    public void fetchByHandReportsServerCodeAndMissingPushId() throws Exception {
        register(false, true);
        MainActivity main = openMain();
        tap(main, R.id.navPush);
        main.findViewById(R.id.btnTryToGetPush).performClick();
        awaitRequest("operation=get_unverified_push");
        TestSupport.idleUntil(() -> dialog() != null);
        assertEquals(main.getString(R.string.manually_error_66002), message(dialog()));
        ok();

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("PREF_PUSH_ID").commit();
        press(main.findViewById(R.id.btnTryToGetPush));
        assertEquals(main.getString(R.string.data_lost) + "-1", message(dialog()));
    }

    @Test
    public void recordTabListsPagesBadgesOpensAndClearsHistory() throws Exception {
        register(false, true);
        MainActivity first = openMain();
        deliver(push("PG0", 60));
        first.findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil(() -> "confirm".equals(record("PG0").getStatus()));
        idleFor(2);
        tap(first, R.id.navRecord);
        long base = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 25; i++) push(SN, "F" + i, 60, base + i);

        MainActivity main = openMain();
        BottomNavigationView nav = main.findViewById(R.id.bnvMain);
        TestSupport.idleUntil(() -> nav.getBadge(R.id.navRecord) != null);
        assertEquals(26, PushHistory.getInstance().getRecords().size());
        tap(main, R.id.navRecord);
        assertNull(nav.getBadge(R.id.navRecord));
        RecyclerView list = main.findViewById(R.id.rvRecord);
        // The list shows the first page of 20, newest first, and scrolling loads the remaining
        // six.
        assertEquals(20, list.getAdapter().getItemCount());
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        // The expected local time of the newest held push, base+25 seconds, in the list's format.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((base + 25) * 1000));
        assertEquals(time, ((TextView) newest.findViewById(R.id.tvServerTime)).getText().toString());
        newest.performClick();
        RecordSIActivity detail = Robolectric.buildActivity(RecordSIActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A push never delivered to the device shows as not arrived, with the timeout icon.
        assertEquals(detail.getString(R.string.record_status_not_arrived), text(detail, R.id.tvStatus));
        assertEquals(R.drawable.record_timeout, drawable(detail, R.id.ivStatus));
        assertEquals(detail.getString(R.string.receive_time, time), text(detail, R.id.tvServerTime));

        list.smoothScrollBy(0, 300);
        idleFor(2);
        assertEquals(26, list.getAdapter().getItemCount());

        // Remove asks remove_all_record; confirming empties both the list and PushHistory.
        main.findViewById(R.id.ibRemove).performClick();
        assertEquals(main.getString(R.string.remove_all_record), message(dialog()));
        ok();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(PushHistory.getInstance().getRecords().isEmpty());
    }

    @Test
    public void newTokenIsUploadedForTheProfileAndQueuedPushIdTakesOver() throws Exception {
        register(false, true);
        String old = ProfileStore.getInstance().getSelectedProfile().getPushId();
        // A token refresh: the stand-in makes a new token once its stored one is gone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("stub_fcm_token").commit();
        // Clearing FirebaseMessaging's static instance together with the stored token makes the
        // next start obtain a new token.
        setStatic(FirebaseMessaging.class, "instance", null);
        MainActivity main = openMain();
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PUSH_ID", null);
        assertNotEquals(old, token);
        // The new token is uploaded for the profile and then saved on it.
        awaitRequest("action=offlineUploadPushId", "pushId=" + token, "motpSn=" + SN);
        TestSupport.idleUntil(() -> token.equals(ProfileStore.getInstance().getSelectedProfile().getPushId()));
        assertEquals(token, ProfileStore.getInstance().getProfiles().get(0).getPushId());

        // A token arriving from the service is queued; ten logo taps on the Push tab show the id
        // that will be applied.
        Robolectric.buildService(PushService.class).create().get().onNewToken("queued-id");
        tap(main, R.id.navPush);
        for (int i = 0; i < 10; i++) main.findViewById(R.id.ivLogo).performClick();
        assertTrue(message(dialog()).endsWith("will update：queued-id"));
        ok();
        deliver(push("PG1", 60));
        // The next push applies the queued id as PREF_PUSH_ID and removes NEW_PUSH_ID.
        assertEquals("queued-id", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PUSH_ID", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("NEW_PUSH_ID"));
    }
}
