/*
 * Covers the knocklockapps lock and its settings, which keep their own "knock_lock_pref"
 * preferences apart from knocklock's. CustomSettingActivity picks its path from is_password_save.
 * A first start runs PasswordSetupActivity, then PatternSetupActivity, then starts
 * ScreenLockService; later starts go through PasswordCheckActivity and then HelpActivity, and
 * cancelling either step finishes the settings. Child screens are built on their own and their
 * results handed back with receiveResult. The lock tests create ScreenLockService, send
 * ACTION_SCREEN_OFF and check its window, its wrong-knock recovery, its reset on the next
 * screen-off, and how alarms, calls, restarts and boot affect it.
 */
package com.pelrezo.knocklockapps;

import static com.pelrezo.knocklock.LockTestSupport.click;
import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.window;
import static com.pelrezo.knocklock.LockTestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.pelrezo.knocklock.LockTestSupport;
import com.pelrezo.knocklockapps.service.BootCompletedReiver;
import com.pelrezo.knocklockapps.service.ScreenLockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import common.HelpActivity;
import common.PasswordCheckActivity;
import common.PasswordSetupActivity;
import common.PatternSetupActivity;
import common.SettingsHelper;
import common.ThemeSetting;
import provider.MediaProviderStub;

@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.reset();
        // This is a separate file from the "knocklock_pref" used elsewhere; the boot test writes
        // both.
        prefs = app.getSharedPreferences("knock_lock_pref", Context.MODE_PRIVATE);
    }

    /**
     * Pops the next startActivityForResult request and names its target class, or returns null
     * when none is pending.
     */
    private String nextStarted(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent.getComponent().getClassName();
    }

    /**
     * Delivers a result as if child had finished. Robolectric matches it to the earlier request by
     * intent, and this intent carries the same component.
     */
    private void handBack(Activity activity, Class<?> child, int result, Intent data) {
        shadowOf(activity).receiveResult(new Intent(activity, child), result, data);
    }

    @Test
    public void theFirstStartSetsTheQuestionThenThePatternThenStartsTheLock() {
        CustomSettingActivity activity = Robolectric.buildActivity(CustomSettingActivity.class).setup().get();
        assertEquals(PasswordSetupActivity.class.getName(), nextStarted(activity));
        handBack(activity, PasswordSetupActivity.class, Activity.RESULT_OK, null);
        assertEquals(PatternSetupActivity.class.getName(), nextStarted(activity));

        Activity setup = Robolectric.buildActivity(PatternSetupActivity.class).setup().get();
        View root = setup.findViewById(android.R.id.content);
        click(root, R.id.pad_a, R.id.pad_d, R.id.pad_ok, R.id.pad_a, R.id.pad_d, R.id.pad_ok);
        assertTrue(setup.isFinishing());
        assertEquals("AD", prefs.getString("pattern", null));
        assertTrue(prefs.getBoolean("is_password_save", false));

        handBack(activity, PatternSetupActivity.class, Activity.RESULT_OK, null);
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancellingTheFirstSetupClosesTheSettings() {
        CustomSettingActivity activity = Robolectric.buildActivity(CustomSettingActivity.class).setup().get();
        handBack(activity, PasswordSetupActivity.class, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartsAskForThePatternAndThenShowHelp() {
        prefs.edit().putBoolean("is_password_save", true).putString("pattern", "BC").commit();
        CustomSettingActivity activity = Robolectric.buildActivity(CustomSettingActivity.class).setup().get();
        assertEquals(PasswordCheckActivity.class.getName(), nextStarted(activity));

        Activity check = Robolectric.buildActivity(PasswordCheckActivity.class).setup().get();
        View root = check.findViewById(android.R.id.content);
        click(root, R.id.pad_b, R.id.pad_b, R.id.pad_ok);
        assertFalse(check.isFinishing());
        click(root, R.id.pad_b, R.id.pad_c, R.id.pad_ok);
        assertTrue(check.isFinishing());

        handBack(activity, PasswordCheckActivity.class, Activity.RESULT_OK, null);
        assertEquals(HelpActivity.class.getName(), nextStarted(activity));

        ActivityController<CustomSettingActivity> again = Robolectric.buildActivity(CustomSettingActivity.class).setup();
        handBack(again.get(), PasswordCheckActivity.class, Activity.RESULT_CANCELED, null);
        assertTrue(again.get().isFinishing());
    }

    /**
     * Gets the settings past the check by popping the pending check request and answering it with
     * RESULT_OK; help_show_again is written only after that answer.
     */
    private CustomSettingActivity openSettings() {
        prefs.edit().putBoolean("is_password_save", true).commit();
        CustomSettingActivity activity = Robolectric.buildActivity(CustomSettingActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivityForResult();
        handBack(activity, PasswordCheckActivity.class, Activity.RESULT_OK, null);
        prefs.edit().putBoolean("help_show_again", false).commit();
        return activity;
    }

    @Test
    public void theRowsToggleTheLockVibrationAndPatternVisibility() {
        CustomSettingActivity activity = openSettings();
        activity.findViewById(R.id.lock_status_layout).performClick();
        assertFalse(prefs.getBoolean("is_lock_enable", true));
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        activity.findViewById(R.id.vibration_status_layout).performClick();
        activity.findViewById(R.id.pattern_status_layout).performClick();
        assertFalse(prefs.getBoolean("is_vibration_enable", true));
        assertFalse(prefs.getBoolean("is_pattern_visible", true));
        activity.findViewById(R.id.vibration_status_layout).performClick();
        assertTrue(prefs.getBoolean("is_vibration_enable", false));
    }

    @Test
    public void theGalleryThemeIsTakenOnlyFromTheMediaProvider() {
        CustomSettingActivity activity = openSettings();
        activity.findViewById(R.id.select_theme).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://org.example.files/1.jpg")));
        assertNull(SettingsHelper.getSettings(app, "screen_lock").get(21));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Only picture"));

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ThemeSetting theme = (ThemeSetting) SettingsHelper.getSettings(app, "screen_lock").get(21);
        assertTrue(theme.useCustomImage);
        assertEquals("content://media/external/images/media/7", theme.imagePath);
    }

    @Test
    public void theCameraPictureBecomesTheThemeAndShowsOnTheLock() throws Exception {
        // Registered first so the media provider exists when the camera button builds its output
        // uri under the "media" authority.
        Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        CustomSettingActivity activity = openSettings();
        activity.findViewById(R.id.select_theme).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("media", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        // the camera writes its picture to the file and answers with no data
        File picture = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/Knocklock_camera_image.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        ThemeSetting theme = (ThemeSetting) SettingsHelper.getSettings(app, "screen_lock").get(21);
        assertTrue(theme.useCustomImage);
        assertEquals(Uri.fromFile(picture).toString(), theme.imagePath);

        // A lock shown now uses the new theme. dispatchOnPreDraw gives Glide the view's size, and
        // the wait is bounded at 300 passes of 10 ms sleep plus 10 ms of looper time.
        lockedService();
        View lock = windows().get(windows().size() - 1);
        lock.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, 480, 800);
        lock.getViewTreeObserver().dispatchOnPreDraw();
        ImageView background = (ImageView) lock.findViewById(R.id.bg);
        for (int i = 0; i < 300 && background.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(background.getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    public void theClockDialogStoresTheDigital12HourClock() {
        CustomSettingActivity activity = openSettings();
        activity.findViewById(R.id.select_clock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.button_12h).getVisibility());
        dialog.findViewById(R.id.button_digital_clock).performClick();
        dialog.findViewById(R.id.button_12h).performClick();
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals("digitalclock", prefs.getString("clock_type", null));
        assertEquals("12hours", prefs.getString("time_format", null));

        // opened again and left with OK, it keeps the stored clock
        activity = openSettings();
        activity.findViewById(R.id.select_clock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertEquals("digitalclock", prefs.getString("clock_type", null));
        assertEquals("12hours", prefs.getString("time_format", null));
    }

    /**
     * Stores pattern "AB" and answer "Rex" with is_password_save set, then creates the service so
     * its receiver is registered. It then turns the screen off, and idle(0) delivers the broadcast
     * so the lock window exists on return.
     */
    private ScreenLockService lockedService() {
        prefs.edit().putBoolean("is_password_save", true).putString("pattern", "AB")
                .putString("security_answer", "Rex").commit();
        ScreenLockService service = Robolectric.buildService(ScreenLockService.class).create().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        return service;
    }

    @Test
    public void theSavedKnocksUnlockTheLockViewAndWrongOnesBringTheRecovery() {
        lockedService();
        View lock = window(0);
        assertEquals(View.GONE, lock.findViewById(R.id.act_lock_screen_btn_recovery).getVisibility());
        click(lock, R.id.act_lock_screen_tv_b, R.id.act_lock_screen_tv_a);
        assertEquals(app.getString(R.string.pattern_wrong),
                ((TextView) lock.findViewById(R.id.act_lock_screen_tv_drawpattern)).getText().toString());
        click(lock, R.id.act_lock_screen_tv_a);
        assertEquals("A", ((TextView) lock.findViewById(R.id.act_lock_screen_tv_drawpattern)).getText().toString());
        click(lock, R.id.act_lock_screen_tv_c);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.act_lock_screen_btn_recovery).getVisibility());
        click(lock, R.id.act_lock_screen_tv_a, R.id.act_lock_screen_tv_b);
        assertTrue(windows().isEmpty());
        assertOpensFresh();
    }

    /** The screen turns off again: the lock opens as it did first. */
    private void assertOpensFresh() {
        // Checks the recovery button and the pattern text, the two things the wrong tries changed.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        View lock = window(0);
        assertEquals(View.GONE, lock.findViewById(R.id.act_lock_screen_btn_recovery).getVisibility());
        assertEquals("", ((TextView) lock.findViewById(R.id.act_lock_screen_tv_drawpattern)).getText().toString());
    }

    @Test
    public void theRightRecoveryAnswerUnlocksAndOpensPatternSetup() {
        ScreenLockService service = lockedService();
        View lock = window(0);
        click(lock, R.id.act_lock_screen_tv_b, R.id.act_lock_screen_tv_a, R.id.act_lock_screen_tv_b,
                R.id.act_lock_screen_tv_a);
        // the button's android:onClick; Robolectric inflates a service's views with the
        // application as their context, where the method is not found
        service.onRecoveryClick(lock.findViewById(R.id.act_lock_screen_btn_recovery));
        View recovery = window(1);
        EditText answer = (EditText) recovery.findViewById(R.id.act_forget_edtext_answer);
        answer.setText("Max");
        click(recovery, R.id.act_forget_ok);
        assertEquals("", answer.getText().toString());
        assertEquals(2, windows().size());
        answer.setText("Rex");
        click(recovery, R.id.act_forget_ok);
        assertTrue(windows().isEmpty());
        assertEquals(PatternSetupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertOpensFresh();
    }

    @Test
    public void aStoppedLockServiceTakesItsLockAlongAndItsRestartShowsItAgain() {
        ScreenLockService service = lockedService();
        // Clears earlier service starts, so the start read below is one made after the destroy.
        shadowOf(app).clearStartedServices();
        service.onDestroy();
        assertTrue(windows().isEmpty());
        // With the service destroyed, a screen-off brings up no lock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(windows().isEmpty());
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, and that alone
        // shows the lock.
        Robolectric.buildService(ScreenLockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(1, windows().size());
    }

    @Test
    public void anAlarmOrACallTakesTheLockViewAwayUntilItIsOver() {
        lockedService();
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        idle(0);
        assertTrue(windows().isEmpty());
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_DONE"));
        idle(0);
        assertEquals(1, windows().size());
        takeACall();
    }

    /** A call rings, the screen turns off during it, and the phone is idle again. */
    private void takeACall() {
        // While the phone rings the lock is gone, and a screen-off during the call does not bring
        // it back; it returns with EXTRA_STATE_IDLE.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(0);
        assertTrue(windows().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(windows().isEmpty());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle(0);
        assertEquals(1, windows().size());
    }

    @Test
    public void afterABootBothLocksStartAndTheTrialAlarmsAreSetAgain() {
        prefs.edit().putBoolean("is_password_save", true).commit();
        app.getSharedPreferences("knocklock_pref", 0).edit().putBoolean("PREF_FEATURE_QUOTE_SUBSCRIBED", true)
                .putLong("PREF_FEATURE_QUOTE_EXPIRY_TIME", System.currentTimeMillis() + 86400000L * 5).commit();
        new BootCompletedReiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent oldLock = shadowOf(app).getNextStartedService();
        assertEquals(ScreenLockService.class.getName(), oldLock.getComponent().getClassName());
        assertTrue(oldLock.getBooleanExtra("boot_complete", false));
        assertEquals(com.pelrezo.knocklock.service.LockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // the lock the boot shows makes way for a call as the screen-off lock does
        Robolectric.buildService(ScreenLockService.class, oldLock).create().startCommand(0, 1);
        // The service was built from the boot intent, so the lock shown carries the boot_complete
        // extra, and a call still takes it away.
        assertEquals(1, windows().size());
        takeACall();
    }
}
