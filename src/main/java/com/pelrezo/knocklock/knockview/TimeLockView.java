/*
 * Shows a full-screen PIN keypad overlay whose code changes every minute: the stored time password
 * followed by the current hour and minute. One cached instance serves screen locking and another
 * serves app locking. activateScreenLock or activateAppLock adds the window through addLockView,
 * and keypad taps build the entry in keypadListener. A six-digit entry is checked against
 * getExpectedPassword plus getCurrentTime. A correct entry runs the matching deactivate method,
 * which removes the window, releases the sound player, unregisters the minute-tick receiver and
 * drops both cached instances, so the next lock starts from a freshly inflated view.
 */
package com.pelrezo.knocklock.knockview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.applock.AppLockManager;
import com.pelrezo.knocklock.intruder.IntruderCapture;
import com.pelrezo.knocklock.lockwidgets.TimerOverlay;
import com.pelrezo.knocklock.service.LockService;
import com.pelrezo.knocklock.utils.ClockUtils;
import com.pelrezo.knocklock.utils.HiddenPasswordTransformation;
import com.pelrezo.knocklock.utils.KnockSoundPlayer;
import com.pelrezo.knocklock.utils.LockCallback;
import com.pelrezo.knocklock.utils.LockUtils;

// Time-based lock class
public class TimeLockView implements LockCallback {

	private static final String TAG = TimeLockView.class.getName();
	private SharedPreferences prefs;
	private Context context;
	/**
	 * Both are nulled together by clearInstances, so unlocking either kind also resets the other;
	 * failedAttempts and the inflated view live only as long as the instance.
	 */
	private static TimeLockView screenInstance, appInstance; // instances for different lock methods
	private TextView attemptText, forgotPasswordText;
	private EditText passwordField;
	/**
	 * Kept across repeated addLockView calls on the same instance, so the forgot-password link
	 * stays visible until a correct entry resets it.
	 */
	private int failedAttempts;
	private boolean inputEnabled = true;
	private int smallerScreenSide;
	private boolean isAppLock;
	private FrameLayout lockView; // root view of the lock screen
	private String lockedAppName;
	private KnockSoundPlayer soundPlayer;
	private int knockSoundIndex; // sound to play on keypress
	private LinearLayout clockLayout;
	private boolean is24Hour;

	/**
	 * ACTION_TIME_TICK is delivered once a minute, which is also how often the expected password
	 * changes.
	 */
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			onTimeTick(); // refresh the clock every minute
		}
	};

	/**
	 * Loaded in the constructor, but the check itself reads the preferences again through
	 * getExpectedPassword, so a changed password takes effect without a new instance.
	 */
	private String timePassword = ""; // variable to hold currently set timepassword
	private ImageView background;
	private int buttonSize; // size of keypad buttons
	private boolean appUnlockPending = false; // set when an app was unlocked with the correct password
	// keypad buttons listener
	private View.OnClickListener keypadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Read on every tap, so toggling vibration applies immediately.
			boolean isVibrationEnabled = prefs.getBoolean("is_vibration_enable", true);
			if (isVibrationEnabled) {
				// Vibrate on keypress
				LockUtils.vibrate(context, 15);
			}

			// forgot password tapped
			if (v.getId() == R.id.forgot_password) {
				// After this the tap still falls through to the input handling below: a sound
				// plays and the length check runs with the text unchanged.
				PasswordRecoveryView.getInstance(context).addRecoveryView(); // show password recovery view
			}

			if (inputEnabled) {
				String password = passwordField.getText().toString();

				// play the current sound
				if (soundPlayer != null) {
					soundPlayer.play(knockSoundIndex);
				}

				switch (v.getId()) {
				case R.id.button_0:
					passwordField.setText(password + "0");
					break;
				case R.id.button_1:
					passwordField.setText(password + "1");
					break;
				case R.id.button_2:
					passwordField.setText(password + "2");
					break;
				case R.id.button_3:
					passwordField.setText(password + "3");
					break;
				case R.id.button_4:
					passwordField.setText(password + "4");
					break;
				case R.id.button_5:
					passwordField.setText(password + "5");
					break;
				case R.id.button_6:
					passwordField.setText(password + "6");
					break;
				case R.id.button_7:
					passwordField.setText(password + "7");
					break;
				case R.id.button_8:
					passwordField.setText(password + "8");
					break;
				case R.id.button_9:
					passwordField.setText(password + "9");
					break;
				case R.id.delete_button:
					if (passwordField.getText().toString().length() > 0) {
						// Drops only the last character, e.g. "1209" becomes "120".
						String updatedPassword = passwordField.getText().toString().substring(0, passwordField.getText().toString().length() - 1);
						passwordField.setText(updatedPassword);
					}
					break;
				}
				// The check runs only when the entry reaches exactly six characters. With the
				// default password "00" in 24-hour mode at 14:07, the expected entry is "001407";
				// in 12-hour mode it is "000207".
				if (passwordField.getText().toString().length() == 6) {
					// 6 numbers entered
					String currentPassword = getExpectedPassword() + getCurrentTime(); // set password followed by the current time
					LockUtils.sendAnalytics(TAG, "time password check");
					if (passwordField.getText().toString().equals(currentPassword))
						// password is correct
						IntruderCapture.onCorrectPattern(context, prefs, isAppLock, lockedAppName);

					if (passwordField.getText().toString().equals(currentPassword)) {
						// correct password was entered
						failedAttempts = 0;
						if (isAppLock) {
							// for app locking
							appUnlockPending = true;
							deactivateAppLock();
							// Other apps are reported to LockService; for this app's own lock only
							// the window is removed.
							if (!lockedAppName.equals(context.getResources().getString(R.string.app_name))) {
								LockService.onAppUnlocked(context, lockedAppName);
							}
						} else {
							// for screen locking
							LockService.onScreenUnlocked(context);
							deactivateScreenLock();
							// Cleared after deactivateScreenLock so the service sees the lock as
							// gone only once removal has been attempted.
							LockService.isScreenLockShown = false;
						}
					} else {
						// wrong password
						if (isVibrationEnabled) {
							LockUtils.vibrate(context, 500);
						}
						showWrongPasswordAnimation();
					}
				}
			}

		}
	};

	// constructor
	private TimeLockView(Context mContext, boolean appLock) {
		context = mContext;
		isAppLock = appLock;
		// Inflated without a parent, so the layout params from initViews and the WindowManager
		// params from addLockView decide its size.
		lockView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.lock_view_time, null);
		prefs = mContext.getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// The smaller side is taken so the password box width stays the same in either
		// orientation.
		smallerScreenSide = displayMetrics.heightPixels < displayMetrics.widthPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
		if (appLock) {
			timePassword = prefs.getString("time_applock_password", "00");
		} else {
			timePassword = prefs.getString("time_screenlock_password", "00");
		}
		initViews();
		passwordField.setTransformationMethod(new HiddenPasswordTransformation());
	}

	public static TimeLockView getScreenInstance(Context context) {
		if (screenInstance == null) {
			screenInstance = new TimeLockView(context, false);
		}

		return screenInstance;
	}

	View quoteRoot;

	private void addLockView(WindowManager.LayoutParams layoutParam, boolean isAppLock, boolean isOwnApp) {
		if (!isAppLock && !isOwnApp) {
			// The returned value is not kept; only the quote-subscription check in the next
			// condition reads from the preferences.
			prefs.getBoolean("isPurchased", false);
			boolean isModeOneTimePurchased = true;

			if (isModeOneTimePurchased || prefs.getBoolean("PREF_FEATURE_QUOTE_SUBSCRIBED", false)) {
				// quotes feature is on
				boolean isQuotesEnabled = prefs.getBoolean("IS_QUOTES_ENABLED", true);

				// A quote is picked only when none is on screen. Tapping it hides the quote and
				// nulls quoteRoot, so the next addLockView shows a new one.
				if (isQuotesEnabled && quoteRoot == null) {
					String quote = LockUtils.getRandomQuote(context);

					quoteRoot = lockView.findViewById(R.id.quoteRoot);
					((TextView) quoteRoot.findViewById(R.id.quoteDesc)).setText(quote);

					quoteRoot.findViewById(R.id.quoteDesc).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// remove quote layout
							if (quoteRoot != null) {
								quoteRoot.setVisibility(View.GONE);
								quoteRoot = null;
							}
						}
					});

					quoteRoot.setVisibility(View.VISIBLE);
				}
			}
		}
		layoutParam.gravity = Gravity.TOP | Gravity.END;
		if (isOwnApp) {
			// The lock in this app's own screens is themed and clocked with the screen-lock
			// settings rather than the app-lock ones.
			isAppLock = false;
		}

		LockUtils.applyTheme(context, background, isAppLock, isOwnApp);
		updateClockLayout(isAppLock);
		refreshClock(isAppLock);

		LinearLayout layout = (LinearLayout) lockView.findViewById(R.id.keypad_layout);
		int height = context.getResources().getDisplayMetrics().heightPixels;
		int width = context.getResources().getDisplayMetrics().widthPixels;
		if (height < width) {
			// Keys are sized from the longer side: a 1080x1920 portrait screen gives 192 px keys
			// and, in resizeKeys, a text size of 38.
			buttonSize = width / 10;
		} else {
			buttonSize = height / 10;
		}
		resizeKeys(layout);
		// Clears any partial entry left from a previous showing of this same instance.
		passwordField.setText("");
		if (failedAttempts > 0) {
			forgotPasswordText.setVisibility(View.VISIBLE);
		} else {
			forgotPasswordText.setVisibility(View.GONE);
		}
		layoutParam.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// Overrides the TOP|END set above; this is the gravity the window is added with.
		layoutParam.gravity = Gravity.TOP | Gravity.START;
		LockUtils.getWindowManager(context).addView(lockView, layoutParam);
		// Called after addView, so an exception from addView leaves no receiver registered.
		registerTimeReceiver();
	}

	/**
	 * Walks nested rows recursively and squares every button except the done key; integer division
	 * truncates the text size.
	 */
	private void resizeKeys(LinearLayout layout) {
		int cnt = layout.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof LinearLayout) {
				resizeKeys((LinearLayout) child);
			} else if (child instanceof Button && child.getId() != R.id.done) {
				child.getLayoutParams().height = buttonSize;
				child.getLayoutParams().width = buttonSize;
				((Button) child).setTextSize(buttonSize / 5);
			}
		}
	}

	private void updateClockLayout(boolean isAppLock) {
		if (isAppLock) {
			// The stored choice wins; the system 12/24-hour setting is only the default.
			// getCurrentTime depends on this flag, so it must be set before any password check.
			is24Hour = prefs.getBoolean("is_applock_clock_24hour", DateFormat.is24HourFormat(context));
		} else {
			is24Hour = prefs.getBoolean("is_screenlock_clock_24hour", DateFormat.is24HourFormat(context));
		}

		ClockUtils.setupClock(isAppLock, prefs, context, clockLayout, lockView);
	}

	public static TimeLockView getAppInstance(Context context) {
		if (appInstance == null) {
			appInstance = new TimeLockView(context, true);
		}

		return appInstance;
	}

	private void refreshClock(boolean isAppLock) {
		if (isAppLock) {
			is24Hour = prefs.getBoolean("is_applock_clock_24hour", DateFormat.is24HourFormat(context));
		} else {
			is24Hour = prefs.getBoolean("is_screenlock_clock_24hour", DateFormat.is24HourFormat(context));
		}

		ClockUtils.applyThemeSettings(isAppLock, prefs, context);
	}

	// initialise view objects
	private void initViews() {
		clockLayout = (LinearLayout) lockView.findViewById(R.id.clock_layout);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Sized to the display dimensions read now; a later rotation does not resize the root.
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
		lockView.setLayoutParams(fp);
		LinearLayout passwordBoxLayout = (LinearLayout) lockView.findViewById(R.id.password_box_layout);
		// For example, a smaller side of 1080 px gives an 810 px box.
		passwordBoxLayout.getLayoutParams().width = (int) (smallerScreenSide * 0.75);
		background = (ImageView) lockView.findViewById(R.id.bg);
		// Themed once here as a non-own-app lock; addLockView themes it again with the real lock
		// type each time it is shown.
		LockUtils.applyTheme(context, background, isAppLock, false);

		View headerLayout = lockView.findViewById(R.id.header_layout);
		headerLayout.setClickable(true);
		// The header shares the keypad listener, so a tap there vibrates and plays the key sound
		// without adding a digit.
		headerLayout.setOnClickListener(keypadListener);

		passwordField = (EditText) lockView.findViewById(R.id.password);
		attemptText = (TextView) lockView.findViewById(R.id.attempt);
		attemptText.setText("");

		forgotPasswordText = (TextView) lockView.findViewById(R.id.forgot_password);
		forgotPasswordText.setVisibility(View.GONE);
		forgotPasswordText.setClickable(true);
		forgotPasswordText.setOnClickListener(keypadListener);
		setKeyListeners();

		updateClockLayout(isAppLock);
		refreshClock(isAppLock);
	}

	private void onTimeTick() {
		ClockUtils.updateClock();
	}

	private void registerTimeReceiver() {
		try {
			// Unregistering first keeps repeated activations from registering the receiver twice;
			// the exception when it was never registered is ignored.
			context.unregisterReceiver(timeTickReceiver);
		} catch (Exception e) {
			// receiver was not registered yet
		}
		context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	// Returns currently set password for lock type
	private String getExpectedPassword() {
		if (isAppLock) {
			// When the locked app is this app itself, the screen-lock password is expected
			// instead. lockedAppName is set only in activateAppLock, after the view is added.
			if (!lockedAppName.equals(context.getResources().getString(R.string.app_name))) {
				return prefs.getString("time_applock_password", "00");
			}
		}
		return prefs.getString("time_screenlock_password", "00");
	}

	// shows shaking animation when wrong password was entered
	private void showWrongPasswordAnimation() {
		Animation passwordBoxAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_anim);
		passwordBoxAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing happens only after the shake ends, so the wrong entry stays visible
				// during the animation.
				passwordField.setText("");
				// failedAttempts is already incremented when this runs, so the link appears from
				// the second wrong screen-lock entry onward.
				if (failedAttempts >= 2 && !isAppLock) {
					inputEnabled = true;
					forgotPasswordText.setVisibility(View.VISIBLE);
				}

				// report the failed attempt
				IntruderCapture.onWrongPattern(context, prefs, failedAttempts, isAppLock, lockedAppName);
			}
		});

		((LinearLayout) passwordField.getParent()).startAnimation(passwordBoxAnimation);
		// Incremented right after the animation starts, before its end callback reports the count.
		failedAttempts++;
	}

	private String getCurrentTime() {
		if (is24Hour) {
			// HH gives 00–23. hh gives 01–12 with no AM/PM marker, so 2:07 PM and 2:07 AM both
			// yield "0207".
			return LockUtils.formatCurrentDate("HHmm"); // 24 hour format
		} else {
			return LockUtils.formatCurrentDate("hhmm"); // 12 hour format
		}
	}

	private void clearInstances() {
		appInstance = null;
		screenInstance = null;
	}

	private void setKeyListeners() {
		(lockView.findViewById(R.id.button_0)).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_1).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_2).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_3).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_4).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_5).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_6).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_7).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_8).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.button_9).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.delete_button).setOnClickListener(keypadListener);
	}

	public void deactivateAppLock() {
		Handler handler = new Handler(Looper.getMainLooper());
		// Removal is delayed 300 ms and runs on the main thread. If any step throws, the remaining
		// steps are skipped and the error is only logged.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					TimerOverlay.getInstance(context).removeViews();
					LockUtils.getWindowManager(context).removeView(lockView);
					if (appUnlockPending) {
						// Notified only when the unlock came from a correct entry, since
						// appUnlockPending is set just before this method is called from the
						// keypad.
						AppLockManager.getInstance(context).onAppUnlocked();
						appUnlockPending = false;
					}
					clearInstances();
					if (soundPlayer != null) {
						soundPlayer.release();
					}
					context.unregisterReceiver(timeTickReceiver);
				} catch (Exception e) {
					LockUtils.sendAnalytics(TAG, "time app lock catch block deactivate lock--\n" + e);
					Log.d("KnockLock", e.toString());
				}

			}
		}, 300);
	}

	public void activateAppLock(String appName) {
		LockUtils.sendAnalytics(TAG, "TimeLockView.activateAppLock()");
		try {
			// Compared case-insensitively here, but getExpectedPassword and the keypad use a
			// case-sensitive equals.
			boolean isOwnApp = appName.equalsIgnoreCase(context.getResources().getString(R.string.app_name));
			WindowManager.LayoutParams lockLayoutParam = LockUtils.createOverlayLayoutParams();
			addLockView(lockLayoutParam, true, isOwnApp); // for app lock
			knockSoundIndex = prefs.getInt("knock_sound_index", 2);
			// Sound index defaults to 2; a player is created only for indexes below 3, so higher
			// values mean keys are silent.
			if (knockSoundIndex < 3) {
				soundPlayer = new KnockSoundPlayer(context);
			}
			lockedAppName = appName;
		} catch (Exception e) {
			LockUtils.sendAnalytics(TAG, "catch block activate lock---\n" + e);
			// no lock could be shown: the locked app is left for the home screen
			LockUtils.goToHome(context);
		}

	}

	public void activateScreenLock() {
		// When screen locking is switched off in preferences, nothing is shown and
		// isScreenLockShown is left unchanged.
		boolean isLockEnable = prefs.getBoolean("is_screenlock_activated", true);
		if (isLockEnable) {
			try {
				WindowManager.LayoutParams lockLayoutParam = LockUtils.createLockLayoutParams(prefs);
				addLockView(lockLayoutParam, false, false);
				knockSoundIndex = prefs.getInt("knock_sound_index", 2);
				if (knockSoundIndex < 3) {
					soundPlayer = new KnockSoundPlayer(context);
				}
				// Set only after addView succeeded; a failure is reported to analytics and the
				// flag stays as it was.
				LockService.isScreenLockShown = true;
			} catch (Exception e) {
				LockUtils.sendAnalytics(TAG, "catch block activate lock" + e);
			}
		}
	}

	public void deactivateScreenLock() {
		try {
			// If this throws, the later steps are skipped: the sound player stays, the instances
			// are kept and the receiver stays registered.
			LockUtils.deactivateLock(context, prefs, lockView);
			LockService.onScreenLockRemoved(context);
			if (soundPlayer != null) {
				soundPlayer.release();
			}
			clearInstances();
			context.unregisterReceiver(timeTickReceiver);
		} catch (Exception e) {
			LockUtils.sendAnalytics(TAG, "catch block executed---\n" + e);
		}
	}

}
