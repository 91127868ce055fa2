package com.miterio.idexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.controller.SplashActivity;
import com.miterio.idexpert.controller.service.PushService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import app.storage.PushRecordStore;

/** Issue 7: the start with profiles stored, the splash's checks and the support actions. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void dropPendingPush() {
        // The push store is a process-wide singleton; later tests start without a pending push.
        PushRecordStore.getInstance().setCurrentPush(null);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ActivityController<SplashActivity> splash() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idle(2);
        return splash;
    }

    private static boolean secure(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** The launcher's splash and the MainActivity it opens; the main screen's selected tab. */
    private ActivityController<MainActivity> start(boolean secure, int tab) {
        Activity splash = splash().get();
        assertEquals(secure, secure(splash));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(2);
        assertEquals(tab, ((BottomNavigationView) main.get().findViewById(R.id.bnvMain)).getSelectedItemId());
        return main;
    }

    private static void tap(ActivityController<MainActivity> main, int tab) {
        main.get().findViewById(tab).performClick();
        idle(1);
    }

    @Test
    public void startOpensTheLastTabAndAPendingPushOpensPush() throws Exception {
        TestSupport.registerSerial("00000000");
        ActivityController<MainActivity> main = start(true, R.id.navOTP);
        tap(main, R.id.navPush);
        main.pause().stop().destroy();

        main = start(true, R.id.navPush);
        // Settings is saved as OTP; ten taps on its logo turn screenshot mode on, which drops FLAG_SECURE.
        tap(main, R.id.navSetting);
        for (int i = 0; i < 10; i++) main.get().findViewById(R.id.ivLogo).performClick();
        main.pause().stop().destroy();
        main = start(false, R.id.navOTP);
        main.pause().stop().destroy();

        // A push without a gateway Url, so that the start sends nothing.
        String msg = "{\"sn\":\"Demo\",\"account\":\"Token 0\",\"vt\":60,\"PG_ID\":\"pg-1\",\"challenge\":\"c1\","
                + "\"message\":\"Sign in?\",\"requestTime\":\"" + System.currentTimeMillis() / 1000 + "\"}";
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(Map.of("title", "Sign in", "msg", msg)));
        main = start(false, R.id.navPush);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("PUSH_FRAGMENT_TAG").isAdded());
    }

    @Test
    public void splashWarnsARootedDeviceAndStopsOnAnEmulator() {
        ShadowBuild.setTags("test-keys");
        Activity splash = splash().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.deviceId_root), shadowOf(warning).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A.240806.005/12228598:userdebug/dev-keys");
        splash = splash().get();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cannot_run_on_emulator), shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void supportActionsUploadALogOpenTheSupportPageAndShowThePushIds() {
        TestSupport.registerSerial("00000000");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 9; i++) register.findViewById(R.id.ivLogo).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        register.findViewById(R.id.ivLogo).performClick();
        assertEquals("Upload Log", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(log -> log.throwable != null && "Upload Log".equals(log.throwable.getMessage())));

        register.findViewById(R.id.tvTryMsg).performClick();
        Intent page = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://support.example"), page.getData());

        // A refreshed Firebase token waits under NEW_PUSH_ID (PushService.onNewToken).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NEW_PUSH_ID", "refreshed-token").apply();
        String pushId = PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PUSH_ID", null);
        assertNotNull(pushId);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main, R.id.navPush);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 9; i++) main.get().findViewById(R.id.ivLogo).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        main.get().findViewById(R.id.ivLogo).performClick();
        AlertDialog ids = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Push ID", shadowOf(ids).getTitle().toString());
        assertEquals("now save：" + pushId + "\n\nwill update：refreshed-token", shadowOf(ids).getMessage().toString());
    }
}
