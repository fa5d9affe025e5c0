/*
 * Exercises the quick launch screen: its apps and contacts tabs, the add dialog and contact
 * picker, long-press selection and delete, the direct mode that launches or dials at once, and the
 * menu switch that LockService answers with a floating button. setUp first clears every static the
 * screen keeps: the QuickLaunchData instance, the fragments' selection sets and flags, and the
 * saved "quick_launch_data" file. It then installs three apps and two contacts. Lists are read
 * through helpers that lay a tab out at 480 x 800, so its rows exist as child views.
 */
package com.pelrezo.knocklock.quicklaunch;

import static com.pelrezo.knocklock.LockTestSupport.addContact;
import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.installApp;
import static com.pelrezo.knocklock.LockTestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.knocklock.LockTestSupport;
import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.customviews.FloatingWidget;
import com.pelrezo.knocklock.service.LockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import provider.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest {
    private Application app;
    private ContactsProviderStub contacts;

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.reset();
        // These statics outlive an activity, so without clearing them a selection or a loaded list
        // from an earlier test would show up here.
        QuickLaunchData.clearInstance();
        QuickAppFragment.selectedApps.clear();
        QuickAppFragment.selectionMode = false;
        QuickContactFragment.selectedUris.clear();
        QuickContactFragment.selectionMode = false;
        // Removes the saved choice so the default apps are listed again; deleting a missing file
        // just returns false.
        app.deleteFile("quick_launch_data");
        contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        installApp("com.facebook.katana", "Facebook");
        installApp("com.whatsapp", "WhatsApp");
        installApp("org.example.notes", "Notes");
        // Ann Lee, with flag 1, is listed by default. Bob Stone, with flag 0, only joins when data
        // row 102 is picked.
        addContact(contacts, 1, "Ann Lee", 101, "5550101", 1);
        addContact(contacts, 2, "Bob Stone", 102, "5550102", 0);
    }

    @After
    public void tearDown() {
        QuickLaunchData.clearInstance();
    }

    /**
     * Contacts access is granted before the activity is created so it builds both tabs, and the
     * extra decides whether a tap launches at once. idle(0) lets the work the activity posts
     * finish.
     */
    private QuickLaunchActivity open(boolean direct) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<QuickLaunchActivity> controller = Robolectric.buildActivity(QuickLaunchActivity.class,
                new Intent(app, QuickLaunchActivity.class).putExtra("direct_quick_launch", direct));
        QuickLaunchActivity activity = controller.setup().get();
        idle(0);
        return activity;
    }

    /**
     * Takes the fragment at the same index as the page. The forced 480 x 800 layout makes the
     * RecyclerView create its visible rows; without it getChildAt returns null.
     */
    private RecyclerView tab(QuickLaunchActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(position);
        idle(0);
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().getFragments().get(position).getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Contact rows hold the name and number on two lines in this field, such as "Ann
     * Lee\n5550101".
     */
    private String name(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.appName)).getText().toString();
    }

    /**
     * The delete and switch items both live on this toolbar's menu.
     */
    private Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu();
    }

    @Test
    public void theScreenShowsTheAppsAndContactsTabsOverTheDefaults() {
        QuickLaunchActivity activity = open(false);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.applications), tabs.getTabAt(0).getText().toString());
        RecyclerView apps = tab(activity, 0);
        assertEquals(2, apps.getAdapter().getItemCount());
        RecyclerView people = tab(activity, 1);
        assertEquals(1, people.getAdapter().getItemCount());
        assertEquals("Ann Lee\n5550101", name(people, 0));
    }

    @Test
    public void withoutContactAccessTheScreenHasNoTabsAndSaysSo() {
        // Built without granting READ_CONTACTS. The denied result is then delivered by hand, and
        // the screen must end with no tabs and the permission_not_granted toast. The menu key
        // event after it has no assertion and only needs not to throw.
        QuickLaunchActivity activity = Robolectric.buildActivity(QuickLaunchActivity.class).setup().get();
        activity.onRequestPermissionsResult(50, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertEquals(app.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
        // the phone's menu key still builds the menu with its switch
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void doneInTheAppDialogSavesTheDifferenceAndItLoadsAgain() {
        QuickLaunchActivity activity = open(false);
        RecyclerView apps = tab(activity, 0);
        activity.findViewById(R.id.fab).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView choices = (RecyclerView) dialog.findViewById(R.id.quick_app_choices);
        choices.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        choices.layout(0, 0, 480, 800);
        // every launcher entry, this app's own among them
        int launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).size();
        assertEquals(launchers, choices.getChildCount());
        for (int i = 0; i < launchers; i++) {
            String label = name(choices, i);
            // mark Notes, unmark Facebook
            if (label.equals("Notes") || label.equals("Facebook")) choices.getChildAt(i).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ArrayList<String> saved = new ArrayList<>();
        // Clearing the instance first means getInstance has no list in memory, so what it returns
        // comes from what Done stored.
        QuickLaunchData.clearInstance();
        for (android.content.pm.ResolveInfo info : QuickLaunchData.getInstance(app).getLaunchActivities()) {
            saved.add(info.activityInfo.packageName);
        }
        assertEquals(2, saved.size());
        assertTrue(saved.contains("com.whatsapp") && saved.contains("org.example.notes"));
        assertEquals(2, apps.getAdapter().getItemCount());
    }

    @Test
    public void aPickedPhoneJoinsTheContacts() {
        QuickLaunchActivity activity = open(false);
        RecyclerView people = tab(activity, 1);
        activity.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 102)));
        assertEquals(2, people.getAdapter().getItemCount());
        people = tab(activity, 1);
        assertEquals("Bob Stone\n5550102", name(people, 1));

        // a contact gone from the phone takes the place of the one removed, and shows nothing of it
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 103)));
        // Data row 103 is not among this test's contacts, yet the pick still adds a row for it.
        people.getChildAt(0).performLongClick();
        people.getChildAt(1).performLongClick();
        menu(activity).performIdentifierAction(R.id.quick_del, 0);
        people = tab(activity, 1);
        // The row for the missing contact is expected to show an empty name, not to fail.
        assertEquals("", name(people, 0));
    }

    @Test
    public void aLongPressSelectsTheDeleteItemRemovesAndBackFirstLeavesSelection() {
        QuickLaunchActivity activity = open(false);
        RecyclerView apps = tab(activity, 0);
        apps.getChildAt(0).performLongClick();
        assertTrue(menu(activity).findItem(R.id.quick_del).isVisible());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(menu(activity).findItem(R.id.quick_del).isVisible());
        assertEquals(View.INVISIBLE, tab(activity, 0).getChildAt(0).findViewById(R.id.selection).getVisibility());
        apps.getChildAt(0).performLongClick();
        apps.getChildAt(1).performClick();
        apps.getChildAt(0).performClick();
        menu(activity).performIdentifierAction(R.id.quick_del, 0);
        assertEquals(1, apps.getAdapter().getItemCount());
        assertFalse(menu(activity).findItem(R.id.quick_del).isVisible());

        tab(activity, 1).getChildAt(0).performLongClick();
        // The contacts tab's delete item is checked through the static
        // QuickContactFragment.deleteItem.
        assertTrue(QuickContactFragment.deleteItem.isVisible());
        activity.onBackPressed();
        assertFalse(QuickContactFragment.deleteItem.isVisible());
        assertEquals(View.INVISIBLE, tab(activity, 1).getChildAt(0).findViewById(R.id.selection).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inDirectModeATapOpensTheAppOrDialsTheContact() {
        QuickLaunchActivity activity = open(true);
        RecyclerView people = tab(activity, 1);
        people.getChildAt(0).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getData().toString());
        assertTrue(activity.isFinishing());

        activity = open(true);
        tab(activity, 0).getChildAt(0).performClick();
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void theSwitchStoresQuickLaunchAndTheServiceShowsTheFloatingButton() {
        // LockService is created before the switch flips so it can react to it. The switch writes
        // isQuickLinkEnabled and sets LockService.quickLaunchEnabled, and after a second of looper
        // time the FloatingWidget singleton's view is a window. Tapping that view opens quick
        // launch in direct mode, and unchecking the switch removes the view after another second.
        Robolectric.buildService(LockService.class).create();
        QuickLaunchActivity activity = open(false);
        SwitchCompat enable = (SwitchCompat) MenuItemCompat.getActionView(menu(activity).findItem(R.id.enableQuickLaunch))
                .findViewById(R.id.switchView);
        enable.setChecked(true);
        assertTrue(app.getSharedPreferences("knocklock_pref", 0).getBoolean("isQuickLinkEnabled", false));
        assertTrue(LockService.quickLaunchEnabled);
        idle(1000);
        View widget = FloatingWidget.getInstance(app).getWidget();
        assertTrue(windows().contains(widget));
        widget.performClick();
        Intent quickLaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickLaunchActivity.class.getName(), quickLaunch.getComponent().getClassName());
        assertTrue(quickLaunch.getBooleanExtra("direct_quick_launch", false));
        enable.setChecked(false);
        idle(1000);
        assertFalse(windows().contains(widget));
    }
}
