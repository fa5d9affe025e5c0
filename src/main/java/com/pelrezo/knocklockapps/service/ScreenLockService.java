/*
 * Runs the lock screen as a background service. onCreate inflates one full-screen overlay view,
 * wires its keypad and clock, and registers receivers for screen on/off, clock-app alarm
 * broadcasts and phone state, each given this service. The overlay is attached through
 * showLockView and detached through removeLockView; showing also starts KeyguardHelperService and
 * disables the system keyguard, and removing stops that helper. Entry state (typed text, count,
 * unlocked and keyguard flags, recovery count) lives in private fields that other classes read and
 * write through the static accessors. onDestroy asks for a new start while "is_lock_enable" holds,
 * then tears everything down.
 */
package com.pelrezo.knocklockapps.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.knocklockapps.R;

import helper.AlarmBroadcastReceiver;
import helper.AnalogClockTicker;
import helper.BackgroundLoader;
import helper.DigitalClockTicker;
import helper.ForgetPassBackListener;
import helper.ForgetPassLayoutListener;
import helper.ForgetPassOkListener;
import helper.KeyguardHelperService;
import helper.KeypadClickListener;
import helper.LockStateTracker;
import helper.PasswordVisibilityListener;
import helper.PhoneStateReceiver;
import helper.ScreenStateReceiver;

public class ScreenLockService extends Service {
	/**
	 * Inflated once per service instance and reattached on every show, so it must be detached
	 * before it can be added again.
	 */
	private FrameLayout lockView;
	private ScreenStateReceiver screenStateReceiver;
	/**
	 * Built with this at field initialization, and one instance serves all four keypad views wired
	 * in onCreate.
	 */
	private KeypadClickListener keypadListener = new KeypadClickListener(this);
	public LockStateTracker lockStateTracker;
	private ImageView bgImage;
	private boolean unlocked;
	private boolean keyguardDisabled;
	/**
	 * inputText starts as "" and inputCount as 0 in onCreate; after that they change only through
	 * the static setters.
	 */
	private String inputText;
	private int inputCount;
	private TextView patternText;
	private SharedPreferences prefs;
	/**
	 * Stays 0 until setRecoveryCount is called. showLockView hides the recovery button when it is
	 * 0 or below and shows it from 1 up.
	 */
	private int recoveryCount;
	public boolean screenOff;
	private AlarmBroadcastReceiver alarmReceiver;
	private PhoneStateReceiver phoneStateReceiver;
	public boolean passwordVerified;
	// Alarm broadcasts sent by common clock apps
	private static String[] alarmActions = {
		"com.htc.android.worldclock.ALARM_ALERT",
		"com.htc.android.worldclock.ALARM_DONE",
		"com.android.deskclock.ALARM_ALERT",
		"com.android.deskclock.ALARM_DONE",
		"com.android.deskclock.DeskClock.ALARM_ALERT",
		"com.android.deskclock.DeskClock.ALARM_DONE",
		"com.android.alarmclock.ALARM_ALERT",
		"com.android.alarmclock.ALARM_DONE",
		"com.android.alarmclock.AlarmClock.ALARM_ALERT",
		"com.android.alarmclock.AlarmClock.ALARM_DONE",
		"com.mobitobi.android.gentlealarmtrial.ALARM_ALERT",
		"com.mobitobi.android.gentlealarmtrial.ALARM_DONE",
		"com.mobitobi.android.gentlealarm.ALARM_ALERT",
		"com.mobitobi.android.gentlealarm.ALARM_DONE",
		"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
		"com.samsung.sec.android.clockpackage.alarm.ALARM_DONE",
		"com.sec.android.app.clockpackage.ClockPackage.ALARM_ALERT",
		"com.sec.android.app.clockpackage.ClockPackage.ALARM_DONE",
		"com.sec.android.app.clockpackage.alarm.AlarmAlert.ALARM_ALERT",
		"com.sec.android.app.clockpackage.alarm.AlarmAlert.ALARM_DONE",
		"com.motorola.blur.alarmclock.AlarmClock.ALARM_ALERT",
		"com.motorola.blur.alarmclock.AlarmClock.ALARM_DONE",
		"com.motorola.blur.alarmclock.DigitalClock.ALARM_ALERT",
		"com.motorola.blur.alarmclock.DigitalClock.ALARM_DONE",
		"com.motorola.blur.alarmclock.ALARM_ALERT",
		"com.motorola.blur.alarmclock.ALARM_DONE",
		"com.sonyericsson.alarm.ALARM_ALERT",
		"com.sonyericsson.alarm.ALARM_DONE",
		"com.vp.alarmClockPlusDock.ALARM_ALERT",
		"com.vp.alarmClockPlusDock.ALARM_DONE",
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("ScreenLockService.onCreate()");
		prefs = getSharedPreferences("knock_lock_pref", MODE_PRIVATE);
		// Inflated with no parent, so the view gets no layout params from a container and they are
		// set explicitly below.
		lockView = (FrameLayout)LayoutInflater.from(this).inflate(R.layout.lock_screen, null);
		
		// Size is read once from the display metrics, e.g. a 1080x1920 display gives a 1080x1920
		// frame.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		lockView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		
		bgImage = (ImageView)lockView.findViewById(R.id.bg);
		lockView.findViewById(R.id.act_lock_screen_tv_a).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.act_lock_screen_tv_b).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.act_lock_screen_tv_c).setOnClickListener(keypadListener);
		lockView.findViewById(R.id.act_lock_screen_tv_d).setOnClickListener(keypadListener);
		patternText = (TextView)lockView.findViewById(R.id.act_lock_screen_tv_drawpattern);
		patternText.setTextColor(getResources().getColor(R.color.text_color));
		patternText.setText("");
		// Needs prefs and lockView, so it must run after both are set.
		updateClock();
		inputText = "";
		inputCount = 0;
		unlocked = false;
		keyguardDisabled = false;
		
		// Screen on/off broadcasts reach only receivers registered at runtime, which is why this
		// one is registered here. Priority 999 puts it ahead of lower-priority receivers when a
		// broadcast is delivered in order.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.setPriority(999);
        screenStateReceiver = new ScreenStateReceiver(this);
        registerReceiver(screenStateReceiver, intentFilter);
        
        registerAlarmReceiver();
        
        phoneStateReceiver = new PhoneStateReceiver(this);
        IntentFilter phoneStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateFilter.setPriority(999);
        registerReceiver(phoneStateReceiver, phoneStateFilter);
        
	}

	/**
	 * Puts all 30 actions from alarmActions (15 ALERT/DONE pairs) into one filter, so a single
	 * receiver instance handles every listed clock app.
	 */
	private void registerAlarmReceiver() {
		alarmReceiver = new AlarmBroadcastReceiver(this);
		IntentFilter alarmFilter = new IntentFilter();
		for (int i = 0; i < alarmActions.length; i++){
	        alarmFilter.addAction(alarmActions[i]);
	    }
	    registerReceiver(alarmReceiver, alarmFilter);
	}
	
	public void onRecoveryClick(View view){
		try{
			final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	        // This constructor makes the window match the parent in both directions. It leaves out
	        // FLAG_NOT_FOCUSABLE, unlike the lock overlay, so the answer field can take focus and
	        // keyboard input.
	        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
	        		WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
	    			WindowManager.LayoutParams.FLAG_FULLSCREEN | 
	    			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
	    			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
	    			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
	    			PixelFormat.TRANSLUCENT);
	        
	        final LinearLayout forgetScreen = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.activity_forget_pass, null);
	        // "question_index" defaults to 0, which is the first entry of security_questions. An
	        // index past the array end throws, and the catch below then leaves no screen shown.
	        final int index = prefs.getInt("question_index", 0);
	        final String[] questions = getResources().getStringArray(R.array.security_questions); 
	        ((TextView)forgetScreen.findViewById(R.id.act_forget_tv_question)).setText(questions[index]);
	        final EditText answer = (EditText)forgetScreen.findViewById(R.id.act_forget_edtext_answer);
	        answer.setHintTextColor(getResources().getColor(R.color.text_hint_color));
	        answer.setTextColor(getResources().getColor(R.color.text_color));
	        // Focus is cleared and then requested again so that the field holds focus before the
	        // keyboard is forced open for it.
	        answer.clearFocus();
	        answer.setFocusable(true);
	        answer.requestFocus();
	        CheckBox checkBox = (CheckBox)forgetScreen.findViewById(R.id.checkbox_show_character);
	        checkBox.setOnCheckedChangeListener(new PasswordVisibilityListener(this, answer));
	        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputMethodManager.showSoftInput(answer, InputMethodManager.SHOW_FORCED);
	        forgetScreen.findViewById(R.id.act_forget_back).setOnClickListener(new ForgetPassBackListener(this, forgetScreen));
	        forgetScreen.findViewById(R.id.act_forget_ok).setOnClickListener(new ForgetPassOkListener(this, forgetScreen, answer));
	        answer.getViewTreeObserver().addOnGlobalLayoutListener(new ForgetPassLayoutListener(this, answer, forgetScreen));
	        // Each call inflates and adds a new view, so two clicks give two stacked recovery
	        // screens.
	        wm.addView(forgetScreen, mParams);
		}catch(Exception e){
			System.out.println("catch block executed.");
		}
	}
	
	
	/**
	 * Static wrapper so classes holding the instance can reach the private removal.
	 */
	public static void hideLockView(ScreenLockService service){
		service.removeLockView();
	}
	
	/**
	 * The helper service is stopped before the view is removed. If lockView is not attached,
	 * removeView throws and the catch swallows it, but the stop request has already been sent.
	 */
	private void removeLockView(){
		try{
			stopService(new Intent(this, KeyguardHelperService.class));
			WindowManager wm =(WindowManager)getSystemService(Context.WINDOW_SERVICE); 
			wm.removeView(lockView);
		}catch(Exception e){
			System.out.println("catch block executed");
		}
	}
	
	/**
	 * Makes a new KeyguardLock tagged "unlock" on each call. It does not touch the
	 * keyguardDisabled field, which is kept separately through setKeyguardDisabled.
	 */
	public static void disableKeyguard(ScreenLockService service){
		KeyguardManager.KeyguardLock disableLock = ((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("unlock");
		disableLock.disableKeyguard();
	}
	
	public static void showLockView(ScreenLockService service){
		service.showLockView();
	}
	
	private void showLockView(){
		try{
			startService(new Intent(this, KeyguardHelperService.class));
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	        // FLAG_NOT_FOCUSABLE keeps the overlay from taking key or input-method focus, while
	        // touches on the keypad views still reach it.
	        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
	        		WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT,
	        		WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 	
	    			WindowManager.LayoutParams.FLAG_FULLSCREEN | 
	    			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
	    			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
	    			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
	    			PixelFormat.TRANSLUCENT);
			
			// The background is reloaded on each show, so a change made while the view was hidden
			// appears the next time it is shown.
			BackgroundLoader.loadBackground(this, bgImage);
			
			if(recoveryCount<=0){
				lockView.findViewById(R.id.act_lock_screen_btn_recovery).setVisibility(View.GONE);
			}else{
				lockView.findViewById(R.id.act_lock_screen_btn_recovery).setVisibility(View.VISIBLE);
			}
			// Reapplies the clock prefs on each show, so a clock type change takes effect at the
			// next show.
			updateClock();
			mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			mParams.gravity = Gravity.TOP | Gravity.RIGHT;
	        // addView throws if lockView is already attached. The catch then skips
	        // disableKeyguard, and the first overlay stays in place.
	        wm.addView(lockView, mParams);
	        
	        // Runs only after addView succeeded, because any exception above jumps straight to the
	        // catch.
	        disableKeyguard(this);
	        
		}catch(Exception e){
			System.out.println("catch block executed");
		}
		
	}
	
	/**
	 * Any clock_type other than "analogclock" selects the digital clock, and any time_format other
	 * than "24hours" selects 12-hour time. For example, "digital" with "12hours" shows the digital
	 * layout with is24HourFormat false.
	 */
	private void updateClock(){
		String clockType = prefs.getString("clock_type", "analogclock");
		if(clockType.equals("analogclock")){
			lockView.findViewById(R.id.act_lock_screen_linearlayout_digital).setVisibility(View.GONE);
			lockView.findViewById(R.id.act_lock_screen_analog_time).setVisibility(View.VISIBLE);
			// Each call creates a new Handler on the calling thread's looper and posts a fresh
			// ticker. Calls come from onCreate and showLockView.
			Handler handler = new Handler();
			handler.post(new AnalogClockTicker(lockView, handler));
		}else{
			boolean is24HourFormat = prefs.getString("time_format", "24hours").equals("24hours");
			lockView.findViewById(R.id.act_lock_screen_linearlayout_digital).setVisibility(View.VISIBLE);
			lockView.findViewById(R.id.act_lock_screen_analog_time).setVisibility(View.GONE);
			Handler handler = new Handler();
			handler.post(new DigitalClockTicker(lockView, is24HourFormat, this,  handler));
		}
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When the system restarts a START_STICKY service, it may pass a null intent, so that case
		// and starts without the true extra leave the overlay hidden.
		if(intent != null && intent.getBooleanExtra("boot_complete", false)){
			showLockView();
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restart the service while the lock is still enabled; the new instance shows the lock
		// again when this one had it on screen.
		if(prefs.getBoolean("is_lock_enable", true)){
			startService(new Intent(this, ScreenLockService.class).putExtra("boot_complete", LockStateTracker.isShown(this)));
		}
		// Cleanup runs after the restart request. The new start is handled by a fresh instance,
		// which registers its own receivers in onCreate.
		removeLockView();
		stopService(new Intent(this, KeyguardHelperService.class));
		// The null checks cover an onCreate that stopped before a receiver was created.
		// Unregistering a receiver that was never registered throws IllegalArgumentException.
		if(screenStateReceiver!=null) unregisterReceiver(screenStateReceiver);
		if(alarmReceiver!=null) unregisterReceiver(alarmReceiver);
		if(phoneStateReceiver!=null) unregisterReceiver(phoneStateReceiver);
	}
	
	/**
	 * These static accessors take the instance as an argument and store or return its private
	 * fields directly, without range checks. For example, setInputCount accepts any int.
	 */
	public static FrameLayout getLockView(ScreenLockService service){
		return service.lockView;
	}
	
	public static String getInputText(ScreenLockService service){
		return service.inputText;
	}
	
	public static void setInputText(ScreenLockService service, String text){
		service.inputText = text;
	}
	
	public static int getInputCount(ScreenLockService service){
		return service.inputCount;
	}
	
	public static void setInputCount(ScreenLockService service, int count){
		service.inputCount = count;
	}
	
	public static void setUnlocked(ScreenLockService service, boolean unlocked){
		service.unlocked = unlocked;
	}
	
	public static boolean isUnlocked(ScreenLockService service){
		return service.unlocked;
	}
	
	public static boolean isKeyguardDisabled(ScreenLockService service){
		return service.keyguardDisabled;
	}
	
	public static void setKeyguardDisabled(ScreenLockService service, boolean disabled){
		service.keyguardDisabled = disabled;
	}
	
	/**
	 * The value is read only inside showLockView, so changing it while the overlay is on screen
	 * does not affect the button until the next show.
	 */
	public static void setRecoveryCount(ScreenLockService service, int count){
		service.recoveryCount = count;
	}

	public static TextView getPatternText(ScreenLockService service) {
		return service.patternText;
	}
	
	/**
	 * Returns the "knock_lock_pref" instance opened in onCreate. The field is null before onCreate
	 * has run.
	 */
	public static SharedPreferences getPrefs(ScreenLockService service){
		return service.prefs;
	}
}
