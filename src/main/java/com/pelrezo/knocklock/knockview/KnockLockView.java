/*
 * Shows a full-screen knock-pad overlay through the window manager, kept as two lazily created
 * singletons: one for the screen lock and one for app locks. The constructor inflates the layout
 * once, and each activate call reapplies theme, clock and pattern-area settings through
 * showLockView, adds the root layout to the window and registers for minute ticks that refresh the
 * clock. Each tap on one of four keys appends a letter to a running sequence that is compared with
 * the stored password. A match removes the overlay and notifies the lock service, while a
 * full-length mismatch counts a wrong attempt. A one-second countdown clears the sequence between
 * taps, and both deactivation paths drop both singletons, so the next activation builds fresh
 * views.
 */
package com.pelrezo.knocklock.knockview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.applock.AppLockManager;
import com.pelrezo.knocklock.customviews.KnockLockScreenGridView;
import com.pelrezo.knocklock.intruder.IntruderCapture;
import com.pelrezo.knocklock.lockwidgets.TimerOverlay;
import com.pelrezo.knocklock.service.LockService;
import com.pelrezo.knocklock.utils.ClockUtils;
import com.pelrezo.knocklock.utils.KnockSoundPlayer;
import com.pelrezo.knocklock.utils.LockCallback;
import com.pelrezo.knocklock.utils.LockUtils;

/**
 * Knock lock overlay used for the screen lock and the app lock
 */
public class KnockLockView implements LockCallback {

	/**
	 * One instance per lock kind, created on first request. clearInstances nulls both together, so
	 * deactivating either one discards both.
	 */
	private static KnockLockView appLockInstance;
	private static KnockLockView screenLockInstance;

	FrameLayout rootLayout;

	private LinearLayout clockLayout;
	View gridView;
	View quoteView;
	TextView hintText;
	Context context;
	SharedPreferences prefs;
	/**
	 * Letters A to D entered since the last reset. The whole string is compared against the stored
	 * password on every tap.
	 */
	String enteredKnocks;
	boolean showGridHint;
	/**
	 * Full-length wrong entries since the view was last shown; showLockView sets it back to 0
	 * because the instance is reused.
	 */
	int wrongAttempts;
	String appName;
	boolean isAppLock;
	KnockSoundPlayer soundPlayer;
	/**
	 * Set when an app lock is solved, so that the delayed removal in deactivate reports the unlock
	 * to AppLockManager only after the overlay is gone.
	 */
	boolean appUnlockPending = false;

	int soundIndex;
	/**
	 * Only the key listener assigns this, to 30. At its initial 0, showLockView hides the recovery
	 * button and grid.
	 */
	int lockoutSeconds;

	static final String TAG = KnockLockView.class.getName();

	/**
	 * Broadcast receiver for time tick
	 */
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			onTimeTick();
		}
	};

	/**
	 * isAppLock and prefs must be set before initViews and applyPatternArea, because both read
	 * them.
	 */
	private KnockLockView(Context context, boolean isAppLock) {
		this.context = context;
		this.isAppLock = isAppLock;
		rootLayout = (FrameLayout) LayoutInflater.from(context).inflate(
				R.layout.lock_view_knock, null);
		prefs = this.context.getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);
		enteredKnocks = "";
		wrongAttempts = 0;
		initViews();
		applyPatternArea(isAppLock);
	}

	/**
	 * The first Context passed is kept; later calls ignore their argument until clearInstances
	 * nulls the instance.
	 */
	public static KnockLockView getScreenLock(Context ctx) {
		if (null == screenLockInstance) {
			screenLockInstance = new KnockLockView(ctx, false);
		}
		return screenLockInstance;
	}

	public static KnockLockView getAppLock(Context ctx) {
		if (null == appLockInstance) {
			appLockInstance = new KnockLockView(ctx, true);
		}
		return appLockInstance;
	}

	/**
	 * Prepare the lock view and add it to the window
	 */
	private void showLockView(
			final WindowManager.LayoutParams windowLayoutParams,
			boolean isAppLock, boolean isOwnApp) {
		LockUtils.sendAnalytics("XXX",
				"KnockSetLockSetting(WindowManager.LayoutParams windowLayoutParams,boolean isApplock, boolean isOwnApp)"
						+ System.currentTimeMillis());
		if (!isAppLock) {
			if (isAppLock || isOwnApp) {
			} else {
				prefs.getBoolean("isPurchased", false);
				boolean isPurchased = true;
				if (isPurchased
						|| prefs.getBoolean("PREF_FEATURE_QUOTE_SUBSCRIBED",
								false)) {
					boolean isQuotesEnabled = prefs.getBoolean(
							"IS_QUOTES_ENABLED", true);
					if (isQuotesEnabled) {
						// The quote is built once and cached in quoteView. Tapping it hides the
						// view and nulls the field, so the next showing picks a new random quote.
						if (quoteView == null) {
							String quote = LockUtils.getRandomQuote(context);
							quoteView = rootLayout.findViewById(R.id.quoteRoot);
							TextView quoteDesc = (TextView) quoteView
									.findViewById(R.id.quoteDesc);
							quoteDesc.setText(quote);
							quoteView.findViewById(R.id.quoteDesc)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (quoteView != null) {
														quoteView
																.setVisibility(View.GONE);
														quoteView = null;
													}
												}
											});
							quoteView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		// the app's own lock uses the screen lock settings
		if (isOwnApp) {
			// From here on, the app's own lock is treated as the screen lock for theme, clock and
			// pattern area.
			isAppLock = false;
		}
		LockUtils.applyTheme(
				context,
				((ImageView) rootLayout.findViewById(R.id.bg)),
				isAppLock,
				isOwnApp);
		KnockLockScreenGridView knockLockScreenGridView = (KnockLockScreenGridView)gridView;
		// The grid and attempt count are reset because the same instance is shown again after each
		// deactivation.
		knockLockScreenGridView.reset();
		wrongAttempts = 0;
		this.showGridHint = prefs.getBoolean("is_to_show_grid", true);
		applyClockSettings(isAppLock);
		applyThemeSettings(isAppLock);
		if (lockoutSeconds <= 0) {
			rootLayout.findViewById(R.id.recovery).setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
		} else {
			rootLayout.findViewById(R.id.recovery).setVisibility(View.VISIBLE);
			gridView.setVisibility(View.VISIBLE);
		}
		applyPatternArea(isAppLock);
	    // Portrait is forced because applyPatternLayout treats the longer screen side as the
	    // height.
	    windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		LockUtils.getWindowManager(context).addView(rootLayout,
				windowLayoutParams);
		// registerTimeTick unregisters first, so showing the view again never leaves two
		// registrations.
		registerTimeTick();
		LockUtils.sendAnalytics("XXX", "KnockSetLockSetting(exit)"+System.currentTimeMillis());
	}

	/**
	 * Uses the custom-sized, offset pattern area only when the advanced-knock flag for this lock
	 * kind is on; otherwise the area fills the parent.
	 */
	private void applyPatternArea(boolean isAppLock) {
		FrameLayout pattern_area = (FrameLayout) rootLayout
				.findViewById(R.id.knock_pattern_layout);
		if (prefs.getBoolean("is_advance_knock_applock", false) && isAppLock) {
			applyPatternLayout(pattern_area, isAppLock);
		} else if (prefs.getBoolean("is_advance_knock_screenlock", false)
				&& !isAppLock) {
			applyPatternLayout(pattern_area, isAppLock);
		} else {
			pattern_area.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	private void applyPatternLayout(FrameLayout pattern_area, boolean isAppLock) {
		// In portrait, screenWidth actually holds the longer side and screenHeight the shorter.
		// For a 1080x1920 screen with a 72 px status bar, the area is 540 wide and (1920-72)/2 =
		// 924 tall.
		int screenWidth = LockUtils.getMaxScreenDimension(context);
		int screenHeight = LockUtils.getMinScreenDimension(context);

		int statusHeight = LockUtils.getStatusBarHeight(context);

		int allowedWidth = screenHeight / 2;
		int allowedHeight = (screenWidth - statusHeight) / 2;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				allowedWidth, allowedHeight);
		// Margins come from separate keys for each lock kind and default to 0, which places the
		// area at the top-left corner.
		params.leftMargin = getLeftMargin(isAppLock);
		params.topMargin = getTopMargin(isAppLock);

		pattern_area.setLayoutParams(params);
	}

	private int getTopMargin(boolean isAppLock) {
		int topMargin;
		if (isAppLock) {
			topMargin = prefs.getInt("top_margin_applock", 0);
		} else {
			topMargin = prefs.getInt("top_margin", 0);
		}
		return topMargin;
	}

	private int getLeftMargin(boolean isAppLock) {
		int leftMargin;
		if (isAppLock) {
			leftMargin = prefs.getInt("left_margin_applock", 0);
		} else {
			leftMargin = prefs.getInt("left_margin", 0);
		}
		return leftMargin;
	}

	/**
	 * Initialize clock and pattern bounds and add listeners
	 */
	private void initViews() {
		// All four knock keys and the recovery button share keyClickListener, which tells them
		// apart by view id.
		rootLayout.findViewById(R.id.knock_a).setOnClickListener(
				keyClickListener);
		rootLayout.findViewById(R.id.knock_b).setOnClickListener(
				keyClickListener);
		rootLayout.findViewById(R.id.knock_c).setOnClickListener(
				keyClickListener);
		rootLayout.findViewById(R.id.knock_d).setOnClickListener(
				keyClickListener);
		gridView = rootLayout.findViewById(R.id.knocklock_grid);
		rootLayout.findViewById(R.id.recovery).setOnClickListener(
				keyClickListener);
		clockLayout = (LinearLayout) rootLayout
				.findViewById(R.id.clock_layout);
		hintText = (TextView) rootLayout.findViewById(R.id.draw_pattern);
		hintText.setText("");
		// isAppLock is already set by the constructor at this point, so the matching clock and
		// theme settings are applied.
		applyClockSettings(isAppLock);
		applyThemeSettings(isAppLock);

	}

	/**
	 * Apply the clock settings to the clock layout
	 */
	private void applyClockSettings(boolean isAppLock) {
		ClockUtils.setupClock(isAppLock, prefs, context,
				clockLayout, rootLayout);
	}

	/**
	 * Update clock view on time tick
	 */
	private void onTimeTick() {
		ClockUtils.updateClock();
	}

	/**
	 * Apply the theme settings for the lock type
	 */
	private void applyThemeSettings(boolean isAppLock) {
		ClockUtils.applyThemeSettings(isAppLock, prefs, context);
	}

	/**
	 * Register for time tick
	 */
	private void registerTimeTick() {
		try {
			// unregisterReceiver throws if the receiver is not registered. The exception is
			// swallowed so the first registration still goes through.
			context.unregisterReceiver(timeTickReceiver);
		} catch (Exception e) {
			// Simply suppress
		}
		context.registerReceiver(timeTickReceiver, new IntentFilter(
				Intent.ACTION_TIME_TICK));
	}

	/**
	 * Clear both lock instances
	 */
	private void clearInstances() {
		screenLockInstance = null;
		appLockInstance = null;
	}

	/**
	 * Deactivate the lock pattern form window Clear the instance
	 */
	public void deactivate() {
		// The removal runs on the main looper 300 ms later, in this order: timer overlay, root
		// layout, pending app unlock, instances, sound, receiver. Any exception skips the
		// remaining steps and is only logged.
		Handler handler = new Handler(Looper.getMainLooper());
		long delay = 300;
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					TimerOverlay.getInstance(KnockLockView.this.context).removeViews();
					WindowManager windowManager = LockUtils
							.getWindowManager(KnockLockView.this.context);
					windowManager.removeView(rootLayout);
					if (appUnlockPending) {
						AppLockManager.getInstance(context).onAppUnlocked();
						// The flag is cleared after reporting, so a later removal does not report
						// the unlock again.
						appUnlockPending = false;
					}
					clearInstances();
					if (soundPlayer != null)
						soundPlayer.release();
					context.unregisterReceiver(timeTickReceiver);
				} catch (Exception e) {
					LockUtils.sendAnalytics(TAG,
							"catch block konckapp lock deactivate lock--"
									+ e.getMessage());
				}
			}
		}, delay);
	}

	/**
	 * Activate the app lock
	 * 
	 * @param appName
	 */
	public void activateAppLock(String appName) {
		LockUtils.sendAnalytics("XXX",
				"KnockActivateAppLock(String appName)"+System.currentTimeMillis());
		try {
			WindowManager.LayoutParams windowLayoutParams = LockUtils
					.createOverlayLayoutParams();
			this.enteredKnocks = "";

			// The lock shown for this app itself is matched by its name, ignoring case. It uses
			// the screen-lock look and password.
			boolean isOwnApp = appName.equalsIgnoreCase(this.context
					.getResources().getString(R.string.app_name));

			showLockView(windowLayoutParams, true, isOwnApp);

			this.soundIndex = prefs.getInt("knock_sound_index", 2);
			// Sound index values below 3 (default 2) create a player. Otherwise no player is made
			// here and taps only play a sound if soundPlayer is non-null.
			if (soundIndex < 3)
				soundPlayer = new KnockSoundPlayer(this.context);

			// The key listener reads appName on every tap, so it must be set before the user can
			// knock.
			this.appName = appName;
		} catch (Exception e) {
			LockUtils.sendAnalytics(TAG, "catch block activate lock" + e);
			// no lock could be shown: the locked app is left for the home screen
			LockUtils.goToHome(context);
		}
		LockUtils.sendAnalytics("XXX", "KnockActivateAppLock(exit)"+System.currentTimeMillis());

	}

	/**
	 * Activate the screen lock if it is enabled
	 */
	public void activateScreenLock() {
		// Preferences are reloaded before the activation flag is read. When the flag is unset, it
		// defaults to on.
		this.prefs = this.context.getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);
		boolean isActivated = this.prefs.getBoolean("is_screenlock_activated",
				true);
		if (isActivated) {
			try {
				WindowManager.LayoutParams windowLayoutParams = LockUtils
						.createLockLayoutParams(this.prefs);
				// The clock is hidden when a wallpaper theme is selected and shown for every other
				// theme.
				if (LockUtils.isWallpaperThemeSelected(this.prefs)) {
					clockLayout.setVisibility(View.INVISIBLE);
				}else{
					clockLayout.setVisibility(View.VISIBLE);
				}
				this.enteredKnocks = "";
				showLockView(windowLayoutParams, false, false);
				this.soundIndex = prefs.getInt("knock_sound_index", 2);
				if (soundIndex < 3)
					soundPlayer = new KnockSoundPlayer(context);
				// Marks the screen lock as shown; the key listener clears it on a correct entry.
				LockService.isScreenLockShown = true;
			} catch (Exception e) {
				LockUtils.sendAnalytics(TAG,
						"catch block activate lock---" + e);
			}
		}
	}

	/**
	 * Deactivate the lock pattern form window Clear the instance
	 */
	public void deactivateScreenLock() {
		boolean isActivated = this.prefs.getBoolean("is_screenlock_activated",
				true);

		if (isActivated) {
			try {
				
				// Unlike deactivate, the screen lock is removed at once through LockUtils, with no
				// delay.
				LockUtils.deactivateLock(context, prefs,
						rootLayout);
				LockService.onScreenLockRemoved(context);
				clearInstances();
				if (soundPlayer != null)
					soundPlayer.release();
				context.unregisterReceiver(timeTickReceiver);
			} catch (Exception e) {
				LockUtils.sendAnalytics(TAG, "catch block deactivate lock---"
						+ e);
			}
		}
	}

	/**
	 * Clears the entered knocks one second after the last knock
	 */
	CountDownTimer resetTimer = new CountDownTimer(1000, 1000){

		@Override
		public void onFinish() {
			enteredKnocks = "";
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
		}
	};

	/**
	 * Knock key and recovery button listener
	 */
	private View.OnClickListener keyClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			resetTimer.cancel();
			resetTimer.start();
			LockUtils.sendAnalytics(TAG, "KnockLockView.keyClickListener.onClick()");
			if (v.getId() == R.id.recovery) {
				PasswordRecoveryView passwordRecoveryView = PasswordRecoveryView
						.getInstance(context);
				enteredKnocks = "";
				passwordRecoveryView.addRecoveryView();
			} else {
				boolean isVibrationEnabled = prefs.getBoolean(
						"is_vibration_enable", true);
				if (isVibrationEnabled)
					LockUtils.vibrate(context, 15);
				// Once two wrong attempts have been made on the screen lock, the next tap shows
				// the recovery button.
				if (wrongAttempts > 1 && !isAppLock) {
					 rootLayout.findViewById(R.id.recovery).setVisibility(View.VISIBLE);
					 lockoutSeconds = 30;
				}
				int id = v.getId();
				if (id == R.id.knock_a) {
					if(soundPlayer!=null)soundPlayer.play(soundIndex);
					enteredKnocks = enteredKnocks + "A";
				} else if (id == R.id.knock_b) {
					if(soundPlayer!=null)soundPlayer.play(soundIndex);
					enteredKnocks = enteredKnocks + "B";
				} else if (id == R.id.knock_c) {
					if(soundPlayer!=null)soundPlayer.play(soundIndex);
					enteredKnocks = enteredKnocks + "C";
				} else if (id == R.id.knock_d) {
					if(soundPlayer!=null)soundPlayer.play(soundIndex);
					enteredKnocks = enteredKnocks + "D";
				}
				// Other apps are checked against the app-lock password, and the screen lock and
				// this app itself against the screen-lock password. With a stored "ABBA", tapping
				// A, B, B, A matches on the fourth tap.
				String correctLockPattern = "";
				if (isAppLock
						&& !appName.equals(context.getResources().getString(
								R.string.app_name))) {
					correctLockPattern = prefs.getString(
							"knock_app_lock_password", "");
				} else {
					correctLockPattern = prefs.getString(
							"knock_screelock_password", "");
				}

				if (correctLockPattern.equals(enteredKnocks)) {
					// A correct entry is reported to IntruderCapture before the lock is removed.
					IntruderCapture.onCorrectPattern(
							context,
							prefs, isAppLock, appName);
				}
				if (!isAppLock && correctLockPattern.equals(enteredKnocks)) {
					LockUtils.sendAnalytics(TAG, "screenlock unlocked");
					deactivateScreenLock();
					LockService.isScreenLockShown = false;
					enteredKnocks = "";
					LockService.onScreenUnlocked(context);
				} else if (isAppLock
						&& correctLockPattern.equals(enteredKnocks)) {
					// Set before deactivate, because its delayed runnable reads the flag.
					appUnlockPending = true;
					deactivate();
					enteredKnocks = "";
					// Unlocking this app itself is not reported to LockService.
					if (!appName.equals(context.getResources().getString(
							R.string.app_name))) {
						LockService.onAppUnlocked(context,
								appName);
					}
				}
				LockUtils.sendAnalytics(TAG,
						"KnockLockView.keyClickListener.onClick()---" + enteredKnocks.length());
				// A correct entry was already emptied above, so only a wrong sequence of full
				// length gets here. With a stored "ABBA", the entry "ABBD" counts as one wrong
				// attempt.
				if (enteredKnocks.length() == correctLockPattern.length()) {
					if (!correctLockPattern.equals(enteredKnocks)) {
						enteredKnocks = "";
						wrongAttempts++;
						IntruderCapture.onWrongPattern(
								context,
								prefs, wrongAttempts, isAppLock, appName);
						hintText.setText(context.getResources().getString(
								R.string.wrong_pattern));
						if (prefs.getBoolean("is_vibration_enable", true)) {
							LockUtils.vibrate(context,500);

						}
						LockUtils.sendAnalytics(TAG,
								"mopen lock try time---------" + wrongAttempts
										+ "    show grid hint index----"
										+ showGridHint);
						// The grid hint appears only on exactly the second wrong attempt, and only
						// if the preference allows it.
						if (showGridHint && 2 == wrongAttempts) {
							gridView.setVisibility(View.VISIBLE);
						}
						// Clears the message and sequence after 500 ms. Taps made within that
						// window are discarded along with it.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								hintText.setText("");
								enteredKnocks = "";
							}
						}, 500);
					}
				}
			}
		}
	};

}
