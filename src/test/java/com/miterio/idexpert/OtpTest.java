/*
 * Drives MainActivity, its OTP fragment in and out of picture-in-picture, and ServerListActivity
 * through Robolectric. Shown codes are checked against code, an HMAC-SHA256 of the 30-second step
 * computed here. The app reads the real clock, so the helpers build every code or seconds-left
 * value possible between a time taken before the screen was read and now. awaitFreshStep waits out
 * the end of a step so a test's step stays fixed. prefs is the app's own default preference file,
 * so the stored step under each serial's _timestamp key can be read directly.
 */
package com.miterio.idexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.controller.ServerListActivity;
import com.miterio.idexpert.controller.fragments.MultiOtpFragment;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.view.ProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.storage.ProfileStore;

/** Issue 6: one-time codes, picture-in-picture, the profile list and the device-ID warning. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The rule of the issue: HMAC-SHA256 keyed with the push key over the 30 s step, 6 digits. */
    private static String code(String pushKey, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The push key must be a hex string; parseHex throws on anything else.
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(pushKey), "HmacSHA256"));
        // The step is encoded as 8 bytes in ByteBuffer's default big-endian order.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low 4 bits of the last byte give an offset from 0 to 15. With the 32-byte SHA-256
        // result, o + 3 is at most 18, so the reads below stay in range.
        int o = h[h.length - 1] & 15;
        // The four bytes from the offset form a big-endian int with its top bit cleared, so bin is
        // never negative.
        int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
        // Keeps the last six decimal digits, zero-padded: a bin of 1234567 gives 234567, and 42
        // gives 000042.
        return String.format("%06d", bin % 1_000_000);
    }

    /** The codes (steps ahead of now) that a screen read after {@code before} may show. */
    private static List<String> codesSince(String pushKey, long before, int ahead) throws Exception {
        List<String> codes = new ArrayList<>();
        // Builds one code per step, from the step holding before to the current one, each shifted
        // by ahead. For example, before at 59999 ms and now at 60001 ms give steps 1 and 2.
        for (long step = before / 30_000; step <= System.currentTimeMillis() / 30_000; step++) codes.add(code(pushKey, step + ahead));
        return codes;
    }

    /** The seconds left to the target step that a screen read after {@code before} may show. */
    private static List<Integer> secondsLeftSince(long before, int ahead) {
        List<Integer> left = new ArrayList<>();
        // Computes the seconds left in the step plus 30 for each step ahead. At second 47 with
        // ahead 1: 30 - 17 + 30 = 43. At an exact step boundary the formula gives 30, not 0.
        for (long s = before / 1000; s <= System.currentTimeMillis() / 1000; s++) left.add((int) (30 - s % 30 + 30 * ahead));
        return left;
    }

    /** Waits for the next 30 s step when fewer than {@code seconds} are left in this one. */
    private static void awaitFreshStep(int seconds) throws InterruptedException {
        long left = 30_000 - System.currentTimeMillis() % 30_000;
        // Sleeps past the boundary plus 50 ms, so the next read lands inside the new step. For
        // example, 8 s left with seconds at 10 sleeps 8.05 s.
        if (left < seconds * 1000L) Thread.sleep(left + 50);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the code button's menu (the tab drops taps within a second of the last) and picks an item. */
    private static void chooseFromMenu(Activity main, int item) throws InterruptedException {
        // Just over one second, so this click is not dropped as coming too soon after the previous
        // one.
        Thread.sleep(1050);
        main.findViewById(R.id.btnOTP).performClick();
        // Items go by index: 0 is next code, 1 is copy and 2 is picture-in-picture, as the tests
        // use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(1);
    }

    private static ActivityController<MainActivity> startMain() {
        // setup runs create, start and resume, and the extra idle second lets work the activity
        // posts during start-up run.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1);
        return main;
    }

    @Test
    public void otpTabShowsTheCodeAndItsMenuMovesCopiesAndEntersPip() throws Exception {
        Profile profile = TestSupport.registerSerial("00000000");
        String key = profile.getPushKey();
        // Leaves at least 15 s in the current step, so the whole next-code loop below, with its
        // real one-second sleeps, finishes inside the step that step is taken from.
        awaitFreshStep(15);
        long before = System.currentTimeMillis();
        ActivityController<MainActivity> main = startMain();
        ProgressButton button = main.get().findViewById(R.id.btnOTP);
        assertEquals("Server: " + profile.getFullName(), ((TextView) main.get().findViewById(R.id.tvSelected)).getText().toString());
        // A step boundary may fall between before and the read, so the check accepts any code from
        // that range.
        assertTrue(codesSince(key, before, 0).contains(button.getText().toString()));
        assertTrue(secondsLeftSince(before, 0).contains(button.getProgress()));

        // "Next code" moves one step ahead, twice at most, and keeps the step under <sn>_timestamp.
        long step = before / 30_000;
        for (int ahead = 1; ahead <= 2; ahead++) {
            before = System.currentTimeMillis();
            chooseFromMenu(main.get(), 0);
            // The stored value is the absolute step being shown, not the offset from now.
            assertEquals(step + ahead, prefs.getLong(profile.getSn() + "_timestamp", 0));
            assertEquals(code(key, step + ahead), button.getText().toString());
            assertTrue(secondsLeftSince(before, ahead).contains(button.getProgress()));
        }
        // A third request is refused with a dialog, and the stored step stays two ahead.
        chooseFromMenu(main.get(), 0);
        assertEquals(app.getString(R.string.most_gen_2_otp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(step + 2, prefs.getLong(profile.getSn() + "_timestamp", 0));

        // A new start shows the step kept two ahead.
        main.pause().stop().destroy();
        main = startMain();
        button = main.get().findViewById(R.id.btnOTP);
        // Reopened within the same step, the screen shows the stored step that still lies ahead,
        // not the current code.
        assertEquals(code(key, step + 2), button.getText().toString());

        chooseFromMenu(main.get(), 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the code on the button.
        assertEquals(button.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_otp_success), ShadowToast.getTextOfLatestToast());

        chooseFromMenu(main.get(), 2);
        assertTrue(main.get().isInPictureInPictureMode());
    }

    @Test
    public void serverRowAndRegisterButtonOpenTheirScreensAndABadProfileShowsNoCode() throws Exception {
        Profile profile = TestSupport.registerSerial("00000000");
        // A push key that is not hex leaves the code button empty while the server name still
        // shows.
        profile.setPushKey("Bad Profile");
        ProfileStore.getInstance().updateProfile(profile);
        MainActivity main = startMain().get();
        assertEquals("Server: " + profile.getFullName(), ((TextView) main.findViewById(R.id.tvSelected)).getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.btnOTP)).getText().toString());

        main.findViewById(R.id.rlChoiceServer).performClick();
        assertEquals(ServerListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Waits out the one-second tap filter before the second click.
        Thread.sleep(1050);
        main.findViewById(R.id.ibRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pipShowsTheCodeAndItsActionAdvancesTwoStepsThenBlocks() throws Exception {
        Profile profile = TestSupport.registerSerial("00000000");
        String key = profile.getPushKey();
        // Ten seconds of margin is enough here because nothing below sleeps on the real clock
        // before the step-dependent checks.
        awaitFreshStep(10);
        long before = System.currentTimeMillis();
        ActivityController<MainActivity> main = startMain();
        // The menu's picture-in-picture item; the system then resumes the activity in its window.
        main.get().findViewById(R.id.btnOTP).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        main.pause().resume();
        idle(1);
        // Paused and resumed again in its window, it keeps one receiver of each kind.
        main.pause().resume();
        idle(1);
        // receivers counts registrations by action across the whole application, so a duplicate
        // registration would show up as 2.
        assertEquals(1, receivers("push"));
        assertEquals(1, receivers("otpControl"));
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("PIP_OTP_FRAGMENT_TAG"));
        assertEquals(View.GONE, main.get().findViewById(R.id.bnvMain).getVisibility());
        TextView otp = main.get().findViewById(R.id.tvOTP);
        ProgressBar time = main.get().findViewById(R.id.pbTime);
        assertTrue(codesSince(key, before, 0).contains(otp.getText().toString()));
        // With no step ahead, the bar spans one 30 s step.
        assertEquals(30, time.getMax());
        assertTrue(secondsLeftSince(before, 0).contains(time.getProgress()));

        // The window's action sends the "otpControl" broadcast with controlType 0, which advances.
        Intent otpControl = new Intent("otpControl").setPackage(app.getPackageName());
        long step = before / 30_000;
        for (int ahead = 1; ahead <= 2; ahead++) {
            // FLAG_NO_CREATE returns only a PendingIntent that already exists for this intent, so
            // its saved extras show which action the window offers right now.
            PendingIntent action = PendingIntent.getBroadcast(app, 0, otpControl, PendingIntent.FLAG_NO_CREATE);
            assertEquals(0, shadowOf(action).getSavedIntent().getIntExtra("controlType", -1));
            action.send();
            idle(1);
            assertEquals(step + ahead, prefs.getLong(profile.getSn() + "_timestamp", 0));
            assertEquals(code(key, step + ahead), otp.getText().toString());
            // The bar's maximum grows by 30 per step ahead: 60 after one step and 90 after two.
            assertEquals(30 + 30 * ahead, time.getMax());
        }
        // Past two steps the code stays, a toast says why, and the action turns to type 1, which is ignored.
        PendingIntent.getBroadcast(app, 0, otpControl, PendingIntent.FLAG_NO_CREATE).send();
        idle(1);
        assertEquals(app.getString(R.string.most_gen_2_otp), ShadowToast.getTextOfLatestToast());
        assertEquals(code(key, step + 2), otp.getText().toString());
        PendingIntent blocked = PendingIntent.getBroadcast(app, 0, otpControl, PendingIntent.FLAG_NO_CREATE);
        assertEquals(1, shadowOf(blocked).getSavedIntent().getIntExtra("controlType", -1));
        // Counting toasts before and after shows that the blocked action shows no new one.
        int toasts = ShadowToast.shownToastCount();
        blocked.send();
        idle(1);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(step + 2, prefs.getLong(profile.getSn() + "_timestamp", 0));
        Fragment pip = main.get().getSupportFragmentManager().findFragmentByTag("PIP_OTP_FRAGMENT_TAG");

        // Back to full screen the platform relaunches the activity, which shows its tabs again.
        Configuration full = new Configuration(main.get().getResources().getConfiguration());
        // Any full-screen size will do; configurationChange hands the activity this configuration
        // as if its window had grown.
        full.screenWidthDp = 411;
        full.screenHeightDp = 891;
        main.configurationChange(full);
        idle(1);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.bnvMain).getVisibility());
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("OTP_FRAGMENT_TAG"));
        assertFalse(MainActivity.isInPip());
        assertEquals(1, receivers("push"));
        // The otpControl receiver belongs to picture-in-picture and is gone, while the push
        // receiver remains registered exactly once.
        assertEquals(0, receivers("otpControl"));
        // Hidden after its receiver is gone, or before it has a view, the fragment does nothing.
        pip.setUserVisibleHint(false);
        // A fragment that was never attached, called only to show that hiding it does not throw.
        new MultiOtpFragment().setUserVisibleHint(false);

        // Closed and opened again, the app shows its tabs, not the picture-in-picture view.
        main.pause().stop().destroy();
        main = startMain();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.bnvMain).getVisibility());
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("OTP_FRAGMENT_TAG"));
    }

    private long receivers(String action) {
        // Counts every receiver the application holds, matched by action alone.
        return shadowOf((Application) app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(action)).count();
    }

    private static TextView row(Activity list, int index) {
        RecyclerView rows = list.findViewById(R.id.rvServerList);
        // Idles first so the RecyclerView has laid out its rows; getChildAt indexes the laid-out
        // children, which here are all the rows.
        shadowOf(Looper.getMainLooper()).idle();
        return rows.getChildAt(index).findViewById(R.id.tvServerName);
    }

    /** Opens a row's edit menu (an androidx dialog) and picks an item. */
    private static void editMenu(Activity list, int index, int item) {
        ((View) row(list, index).getParent()).findViewById(R.id.ibEditServerName).performClick();
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a view, so one is built from the adapter for that position, and
        // the position is also passed as the id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rename(Activity list, int index, String name) {
        // Item 1 of the edit menu is rename; the test uses item 0 for the info dialog and item 2
        // for delete.
        editMenu(list, index, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etEditServerName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileListShowsSelectsRenamesAndDeletesProfiles() {
        Profile demo = TestSupport.registerSerial("00000000");
        Profile second = TestSupport.registerSerial("1234567890");
        ProfileStore store = ProfileStore.getInstance();
        // A reset date one hour ahead and push turned off mark the first row, which shows a red
        // name and the push-off icon.
        demo.setResetDate(System.currentTimeMillis() / 1000 + 3600);
        demo.setEnablePush(false);
        store.updateProfile(demo);

        Activity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Row text is the name and the serial: the first serial shows as Demo, and 1234567890
        // splits into 12345-67890.
        assertEquals(demo.getFullName() + ":Demo", row(list, 0).getText().toString());
        assertEquals(second.getFullName() + ":12345-67890", row(list, 1).getText().toString());
        assertEquals(app.getColor(R.color.cancel_red), row(list, 0).getCurrentTextColor());
        assertEquals(app.getColor(R.color.colorPrimaryDark), row(list, 1).getCurrentTextColor());
        View demoRow = (View) row(list, 0).getParent().getParent();
        View secondRow = (View) row(list, 1).getParent().getParent();
        assertEquals(app.getColor(R.color.white), ((ColorDrawable) demoRow.getBackground()).getColor());
        // Only the selected profile, here the second one registered, gets the select background.
        assertEquals(app.getColor(R.color.select), ((ColorDrawable) secondRow.getBackground()).getColor());
        assertEquals(View.VISIBLE, demoRow.findViewById(R.id.ivPushOff).getVisibility());
        assertEquals(View.GONE, secondRow.findViewById(R.id.ivPushOff).getVisibility());

        editMenu(list, 1, 0);
        ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(second.getFullName(), info.getTitle().toString());
        assertEquals(second.getSn(), info.getMessage().toString());
        rename(list, 1, "   ");
        // A blank name is ignored, and a padded one is trimmed before it is saved.
        assertEquals(second.getFullName(), store.getProfiles().get(1).getFullName());
        rename(list, 1, " Work ");
        assertEquals("Work", store.getProfiles().get(1).getFullName());
        assertEquals("Work:12345-67890", row(list, 1).getText().toString());

        ((View) row(list, 0).getParent().getParent()).performClick();
        // Tapping a row selects that profile and closes the list.
        assertEquals(demo.getUuid(), store.getSelectedProfile().getUuid());
        assertTrue(list.isFinishing());

        list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Deletes the first row twice; the list closes only when the last profile is gone.
        for (int left = 1; left >= 0; left--) {
            editMenu(list, 0, 2);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.delete_token, store.getProfiles().get(0).getFullName()), shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, store.getProfileCount());
            assertEquals(left == 0, list.isFinishing());
        }
    }

    @Test
    public void changedDeviceIdSetsAResetDateWarnsAndPastItZeroesThePushKey() {
        Profile profile = TestSupport.registerSerial("00000000");
        ProfileStore store = ProfileStore.getInstance();
        // Changing ANDROID_ID after registration makes the app see a different device on its next
        // start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-android-id");
        long now = System.currentTimeMillis() / 1000;
        startMain();
        // The message is formatted with 1 and 10, and the reset date is set ten days after now.
        assertEquals(app.getString(R.string.device_id_reset_deadline, 1, 10), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Profile reset = store.getSelectedProfile();
        // Allows two seconds of slack between reading now and the app setting the date.
        assertTrue(Math.abs(reset.getResetDate() - (now + 10 * 24 * 3600)) <= 2);
        assertEquals(profile.getPushKey(), reset.getPushKey());

        // A reset date one second in the past counts as passed on the next start.
        reset.setResetDate(now - 1);
        store.updateProfile(reset);
        startMain();
        assertEquals(app.getString(R.string.device_id_need_reset, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("00000000000000000000000000000000", store.getSelectedProfile().getPushKey());
    }
}
