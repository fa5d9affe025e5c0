/*
 * Hosts the quick-launch editor: a two-tab pager of apps and contacts backed by the shared
 * QuickLaunchData instance, a floating button that adds an entry to the visible tab, and a toolbar
 * switch that turns quick launch on or off. On Android M and later the pager is built only once
 * contacts-read permission is granted, either directly in onCreate or later in
 * onRequestPermissionsResult. Picked contacts come back through onActivityResult and are stored in
 * QuickLaunchData before the contact tab is refreshed, while refreshAppList and refreshContactList
 * serve as the selection-dialog listener callbacks. Destroying the activity drops the data
 * singleton.
 */
package com.pelrezo.knocklock.quicklaunch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.applock.AppLockManager;
import com.pelrezo.knocklock.service.LockService;

public class QuickLaunchActivity extends AppCompatActivity implements QuickAppSelectionDialogFragment.QuickAppSelectionListener, QuickContactSelectionDialogFragment.QuickContactSelectionListener {

    private ViewPager viewPager;
    /**
     * True when the launching intent carried direct_quick_launch; handed unchanged to both tab
     * fragments.
     */
    private boolean directQuickLaunch;
    /**
     * The same object goes to the adapter and to the app selection dialog, so an edit made in one
     * place is seen by every tab.
     */
    private QuickLaunchData launchData;
    /**
     * Assigned in onCreate before any permission check, so the options menu can read the switch
     * state even when the pager is never built.
     */
    private SharedPreferences preferences;

    /**
     * Can run twice, once at start and again after a later permission grant, each time replacing
     * the pager's adapter with a fresh one.
     */
    private void initViews() {
        directQuickLaunch = getIntent() != null && getIntent().getBooleanExtra("direct_quick_launch", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        launchData = QuickLaunchData.getInstance(this);
        QuickLaunchPagerAdapter adapter = new QuickLaunchPagerAdapter(getSupportFragmentManager(), this, launchData, directQuickLaunch);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page indexes follow the adapter's insertion order: 0 is the app tab and 1 is the
                // contact tab.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        QuickAppSelectionDialogFragment dialogFragment = QuickAppSelectionDialogFragment.newInstance(launchData);
                        dialogFragment.show(getSupportFragmentManager(), "appSelection");
                        break;
                    case 1:
                        // Request read contact permission if not granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Without the permission the picker is not started; request code 50 is
                            // shared with onCreate, so a grant lands in
                            // onRequestPermissionsResult, which rebuilds the views rather than
                            // opening the picker.
                            if (ContextCompat.checkSelfPermission(QuickLaunchActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                AppLockManager.getInstance(QuickLaunchActivity.this).release();
                                ActivityCompat.requestPermissions(QuickLaunchActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 50);
                                return;
                            }
                        }
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        // Request code 60 is matched in onActivityResult to store the picked phone
                        // row.
                        startActivityForResult(intent, 60);
                        AppLockManager.getInstance(QuickLaunchActivity.this).release();
                        break;
                }
            }
        });
    }

    @Override
    public void refreshAppList() {
        // instantiateItem hands back the fragment already attached at that position, so the live
        // tab is refreshed rather than a new one created.
        QuickAppFragment appFragment = (QuickAppFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        appFragment.refresh();
    }

    @Override
    public void refreshContactList() {
        QuickContactFragment contactFragment = (QuickContactFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        contactFragment.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled picks and other request codes skip straight to the superclass call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 60:
                    // A null data intent or any failure while storing the Uri is swallowed,
                    // leaving the contact list as it was.
                    try {
                        Uri uri = data.getData();
                        // addContact ignores a Uri already in the list, so picking the same
                        // contact twice stores it once.
                        launchData.addContact(uri);
                        refreshContactList();
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        boolean callSuper = true;

        // viewPager stays null when the permission was refused, and back then simply closes the
        // activity.
        if (viewPager != null) {
            Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
            if (fragment instanceof QuickContactFragment) {
                // A true result from exitSelectionMode means the fragment used the press to leave
                // selection mode; only a false result lets the activity close.
                callSuper = !((QuickContactFragment) fragment).exitSelectionMode();
            } else {
                callSuper = !((QuickAppFragment) fragment).exitSelectionMode();
            }
        }

        if (callSuper) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quick_launch_main);
        preferences = getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);

        // Before M, permissions are granted at install time, so the views are built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                AppLockManager.getInstance(this).release();

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        50);
            } else {
                initViews();
            }
        } else {
            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quick_action_menu, menu);

        // Defaults to false, so quick launch stays off until the user turns the switch on.
        boolean shouldDraw = preferences.getBoolean("isQuickLinkEnabled", false);
        SwitchCompat switchCompat = (SwitchCompat) MenuItemCompat.getActionView(menu.findItem(R.id.enableQuickLaunch)).findViewById(R.id.switchView);
        switchCompat.setChecked(shouldDraw);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, and the static flag on LockService is set to the
                // same value so both agree.
                preferences.edit().putBoolean("isQuickLinkEnabled", isChecked).commit();
                LockService.quickLaunchEnabled = isChecked;
                Snackbar.make(findViewById(R.id.quick_launch_activity_root),
                        isChecked ? R.string.quick_launch_on : R.string.quick_launch_off,
                        Snackbar.LENGTH_INDEFINITE).show();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the singleton cleared, the next getInstance reloads the saved file and re-validates
        // its entries.
        QuickLaunchData.clearInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing the Up arrow through onBackPressed makes it leave selection mode first,
                // just like the back key.
                onBackPressed();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 50: {
                // An empty grantResults array means the request was interrupted and is handled as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                    initViews();
                } else {
                    Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
