/*
 * Starts LockService, then routes to setup or use according to the stored lock type. It picks the
 * time change screen for type 4, the knock change screen for any other type, or quick launch once
 * a secret exists, and then closes itself.
 */
package com.pelrezo.knocklock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelrezo.knocklock.quicklaunch.QuickLaunchActivity;
import com.pelrezo.knocklock.service.LockService;

/**
 * Starts LockService and, while the current lock type has no secret, opens its change screen;
 * once it has one, opens quick launch.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, LockService.class));
        SharedPreferences prefs = getSharedPreferences("knocklock_pref", MODE_PRIVATE);
        // With no type stored, type 1 is used, which leads to the knock change screen.
        int type = prefs.getInt("current_screenlock_type", 1);
        if (!LockService.hasSecret(prefs, type, false)) {
            startActivity(new Intent(this, type == 4 ? TimeLockChangeActivity.class : KnockLockChangeActivity.class));
        } else {
            startActivity(new Intent(this, QuickLaunchActivity.class));
        }
        // Finishing here keeps this routing screen out of the back stack, so back from the opened
        // screen does not return to it.
        finish();
    }
}
