/*
 * Shared helpers for the tests. reset clears static state and returns the application, and
 * setForeground adds usage stats so a package looks most recently used. windows, window, idle and
 * click read and drive the views added through the shadow window manager. turnScreenOff creates
 * LockService and sends the screen-off broadcast, while installApp and addContact seed the package
 * manager and a contacts stub. Each test calls reset first in its setup.
 */
package com.pelrezo.knocklock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;

import com.pelrezo.knocklock.service.LockService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import provider.ContactsProviderStub;

/**
 * The app keeps its lock views in process-wide singletons; each test starts without them.
 */
public class LockTestSupport {
    /**
     * Each pair is a class name under com.pelrezo.knocklock and a static field in it. A class or
     * field missing under these names makes reset throw.
     */
    private static final String[][] SINGLETONS = {
            {"applock.AppLockManager", "instance"},
            {"knockview.KnockLockView", "screenLockInstance"},
            {"knockview.KnockLockView", "appLockInstance"},
            {"knockview.TimeLockView", "screenInstance"},
            {"knockview.TimeLockView", "appInstance"},
            {"knockview.LockScreenOverlay", "instance"},
            {"knockview.PasswordRecoveryView", "instance"},
            {"lockwidgets.TimerOverlay", "instance"},
            {"customviews.HelpOverlay", "instance"},
            {"customviews.FloatingWidget", "instance"},
    };

    public static Application reset() throws Exception {
        for (String[] singleton : SINGLETONS) {
            // getDeclaredField finds private fields, and setAccessible lets set write them.
            Field field = Class.forName("com.pelrezo.knocklock." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // Passing null as the target works because the fields are static.
            field.set(null, null);
        }
        // LockService's static flags go back to false as well, since tests read them directly.
        LockService.isScreenLockShown = false;
        LockService.fiveMinutePause = false;
        LockService.tenMinutePause = false;
        LockService.callInProgress = false;
        LockService.quickLaunchEnabled = false;
        // The launcher becomes the foreground package, so no test starts with a locked app in
        // front.
        setForeground("com.android.launcher3");
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the package the most recently used app, as the phone reports it. */
    public static void setForeground(String packageName) throws InterruptedException {
        // usage stats are told apart by their wall-clock time
        Thread.sleep(2);
        // The entry spans one second before now up to now, with last-used set to now.
        long now = System.currentTimeMillis();
        UsageStatsManager usageStats = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        // Entries are added, not replaced, so earlier packages stay in the daily list with earlier
        // times.
        shadowOf(usageStats).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** Starts LockService and turns the screen off, as the phone would. */
    public static void turnScreenOff() {
        // Each call creates a LockService before the broadcast is sent.
        Robolectric.buildService(LockService.class).create();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idle(0) runs what is already queued without moving the clock, which delivers the
        // broadcast.
        idle(0);
    }

    /** Puts a launcher app on the phone. */
    public static void installApp(String packageName, String label) {
        // The activity is named after the package plus .Main, and the MAIN and LAUNCHER filter
        // makes it match launcher queries.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    /** A contact and its phone row, each with an id of its own. */
    public static void addContact(ContactsProviderStub contacts, long id, String name, long phoneId, String number,
                                  int starred) {
        // Two rows are inserted: a contact with its name and starred value, and a data row whose
        // contact_id ties the number to that contact.
        ContentValues contact = new ContentValues();
        contact.put("_id", id);
        contact.put("display_name", name);
        contact.put("starred", starred);
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues phone = new ContentValues();
        phone.put("_id", phoneId);
        phone.put("contact_id", id);
        phone.put("data1", number);
        contacts.insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    public static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // Views come back in the order they were added, so index 0 is the earliest one listed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    public static View window(int index) {
        // Throws IndexOutOfBoundsException when fewer views are listed.
        return windows().get(index);
    }

    public static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(View root, int... ids) {
        for (int id : ids) {
            // A missing id gives findViewById null and makes this call throw. The idle(0) after
            // each click runs posted work before the next one.
            root.findViewById(id).performClick();
            idle(0);
        }
    }
}
