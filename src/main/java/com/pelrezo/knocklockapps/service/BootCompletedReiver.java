package com.pelrezo.knocklockapps.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelrezo.knocklock.feature.FeatureExpiryScheduler;
import com.pelrezo.knocklock.service.LockService;

public class BootCompletedReiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("AppBroadcastReceiver.onReceive()");
		SharedPreferences prefs = context.getSharedPreferences("knock_lock_pref", Context.MODE_PRIVATE);
		// Starts the lock only if it is enabled (default on) and a password has been saved
		// (default off).
		if(prefs.getBoolean("is_lock_enable", true) && prefs.getBoolean("is_password_save", false)){
			Log.v("Time password lock", "time password enabled on boot completed.");
			Intent lock = new Intent(context, ScreenLockService.class);
			// Only this extra makes onStartCommand show the lock view.
			lock.putExtra("boot_complete", true);
			context.startService(lock);
		}
		// The app's only boot receiver also starts the current version's lock and sets the
		// feature trials' alarms again, which do not survive a reboot.
		context.startService(new Intent(context, LockService.class));
		FeatureExpiryScheduler.rescheduleExpiryAlarms(context);
		
	}

}
