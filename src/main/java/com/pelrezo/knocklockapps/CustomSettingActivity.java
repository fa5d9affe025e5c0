/*
 * Runs the knock lock's settings screen. It shows on/off toggles for the lock, vibration and
 * pattern visibility, which are stored as booleans in the "knock_lock_pref" preferences, and it
 * starts or stops ScreenLockService to match the lock toggle. Entry is gated: with no saved
 * password, onCreate chains password setup (request 15) into pattern setup (10); with one saved,
 * onStart asks for it (12) and may then show help (2000). The shouldCheckPassword flag lets
 * results from these and other child screens skip the next onStart check. Two managed dialogs pick
 * a clock type and format, saved on OK, or a theme image from a custom screen, the gallery or the
 * camera; the chosen image is stored in slot 21 of the "screen_lock" SettingsStore.
 */
package com.pelrezo.knocklockapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelrezo.knocklockapps.service.ScreenLockService;

import java.io.File;

import common.HelpActivity;
import common.SettingsStore;
import common.PasswordCheckActivity;
import common.ThemeSetting;
import common.SettingsSaveException;
import common.AppUtils;
import common.PasswordSetupActivity;
import common.PatternSetupActivity;
import common.CustomThemeActivity;
import common.SettingsHelper;

public class CustomSettingActivity extends Activity implements
		OnClickListener {
	private SharedPreferences prefs;
	/**
	 * Clock dialog buttons are assigned only when dialog 2 is first built, so the onClick cases
	 * that touch them and updateTimeFormatButtons are reached only after that.
	 */
	private Button analogClockButton, digitalClockButton, button12Hour,
			button24Hour;
	/**
	 * Holds the pending clock choice, "analogclock" or "digitalclock"; it reaches prefs only when
	 * the dialog's OK is pressed.
	 */
	private String clockType;
	private ImageView lockStatusImage, vibrationStatusImage, patternStatusImage;
	private boolean is12HourFormat;
	/**
	 * When true, the next onStart asks for the saved password. onStart sets it back to true after
	 * each run, and most results in onActivityResult set it false, so coming back from a child
	 * screen does not ask again.
	 */
	private boolean shouldCheckPassword = true;
	/**
	 * Holds the output file handed to the camera in the button_camera case; the 1010 result reads
	 * this field, not the returned intent.
	 */
	private Uri cameraImageUri;
	/**
	 * Static, so it is shared by every instance. It is set true before launching pattern setup or
	 * an image picker and cleared in onStart, and it decides in onStop whether the
	 * is_start_from_intent extra is reset.
	 */
	private static boolean startedFromIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_setting);
		prefs = getSharedPreferences("knock_lock_pref",
				Context.MODE_PRIVATE);
		// This starts as stored, as the clock dialog's highlight does, and OK saves these fields.
		clockType = prefs.getString("clock_type", "analogclock");
		// Only a stored "12hours" gives true; a missing key falls back to "24hours" and so gives
		// false.
		is12HourFormat = prefs.getString("time_format", "24hours").equals("12hours");
		// With no password saved, setup starts at once, and its result (15) then leads on to
		// pattern setup.
		if (!prefs.getBoolean("is_password_save", false)) {
			Intent intent = new Intent(CustomSettingActivity.this,
					PasswordSetupActivity.class);
			startActivityForResult(intent, 15);
		}

		lockStatusImage = (ImageView) findViewById(R.id.button_lock_status);
		patternStatusImage = (ImageView) findViewById(R.id.button_pattern_status);
		vibrationStatusImage = (ImageView) findViewById(R.id.button_vibration_status);
		// The default is true, so with nothing stored the lock shows as on; the service is started
		// here only when a password is also saved.
		if (prefs.getBoolean("is_lock_enable", true)) {
			lockStatusImage.setImageResource(R.drawable.ic_status_on);
			if (prefs.getBoolean("is_password_save", false)) {
				Intent serviceIntent = new Intent(CustomSettingActivity.this,
						ScreenLockService.class);
				startService(serviceIntent);
			}
		} else {
			lockStatusImage.setImageResource(R.drawable.ic_status_off);
		}
		if (prefs.getBoolean("is_pattern_visible", true)) {
			patternStatusImage.setImageResource(R.drawable.ic_status_on_small);
		} else {
			patternStatusImage.setImageResource(R.drawable.ic_status_off_small);
		}
		if (prefs.getBoolean("is_vibration_enable", true)) {
			vibrationStatusImage
					.setImageResource(R.drawable.ic_status_on_small);
		} else {
			vibrationStatusImage
					.setImageResource(R.drawable.ic_status_off_small);
		}
		findViewById(R.id.lock_status_layout).setOnClickListener(this);
		findViewById(R.id.vibration_status_layout).setOnClickListener(this);
		findViewById(R.id.pattern_status_layout).setOnClickListener(this);
		findViewById(R.id.select_theme).setOnClickListener(this);
		findViewById(R.id.select_clock).setOnClickListener(this);
		findViewById(R.id.change_pattern).setOnClickListener(this);
		findViewById(R.id.textview_help).setOnClickListener(this);
		findViewById(R.id.textview_recommend).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logs the extra that the change_pattern case sets and onStop resets.
		System.out
				.println("CustomSettingActivity.onStart()----"
						+ getIntent().getBooleanExtra(
								"is_start_from_intent", false));
		// Example: after a successful check (result 12, RESULT_OK) the flag is false, so the next
		// onStart skips this and resets the flag; a later onStart with no result in between asks
		// again.
		if (prefs.getBoolean("is_password_save", false)
				&& shouldCheckPassword) {
			startActivityForResult(new Intent(CustomSettingActivity.this,
					PasswordCheckActivity.class), 12);
		}
		shouldCheckPassword = true;
		startedFromIntent = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The extra goes back to false only when no child screen was launched through
		// change_pattern, gallery or camera.
		if(!startedFromIntent)
		  getIntent().putExtra("is_start_from_intent", false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lock_status_layout:
			// Each toggle treats the stored boolean as the current state, writes its inverse with
			// a synchronous commit and swaps the icon, so the screen and the preference stay in
			// step.
			if (prefs.getBoolean("is_lock_enable", true)) {
				lockStatusImage.setImageResource(R.drawable.ic_status_off);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_lock_enable", false);
				editor.commit();
				// stop service
				Intent serviceIntent = new Intent(CustomSettingActivity.this,
						ScreenLockService.class);
				stopService(serviceIntent);
			} else {
				lockStatusImage.setImageResource(R.drawable.ic_status_on);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_lock_enable", true);
				editor.commit();
				// start service
				Intent serviceIntent = new Intent(CustomSettingActivity.this,
						ScreenLockService.class);
				startService(serviceIntent);
			}
			break;
		case R.id.vibration_status_layout:
			if (prefs.getBoolean("is_vibration_enable", true)) {
				vibrationStatusImage
						.setImageResource(R.drawable.ic_status_off_small);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_vibration_enable", false);
				editor.commit();
			} else {
				vibrationStatusImage
						.setImageResource(R.drawable.ic_status_on_small);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_vibration_enable", true);
				editor.commit();
			}
			break;
		case R.id.pattern_status_layout:
			if (prefs.getBoolean("is_pattern_visible", true)) {
				patternStatusImage
						.setImageResource(R.drawable.ic_status_off_small);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_pattern_visible", false);
				editor.commit();
			} else {
				patternStatusImage
						.setImageResource(R.drawable.ic_status_on_small);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_pattern_visible", true);
				editor.commit();
			}
			break;
		case R.id.select_theme:
			// Ids 1 and 2 are the theme and clock dialogs built in onCreateDialog; as managed
			// dialogs they are built on first show and reused after that.
			showDialog(1);
			break;
		case R.id.select_clock:
			showDialog(2);
			break;
		case R.id.change_pattern:
			// Marks the launch so onStop keeps the is_start_from_intent extra true; the 10 result
			// then skips the next password check.
			startedFromIntent = true;
			getIntent().putExtra("is_start_from_intent", true);
			Intent intent = new Intent(CustomSettingActivity.this,
					PatternSetupActivity.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.textview_help:
			Intent helpIntent = new Intent(CustomSettingActivity.this,
					HelpActivity.class);
			// No history drops help from the back stack once it is left; the extra marks a tap
			// launch, unlike the launch that follows the password check.
			helpIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			helpIntent.putExtra("is_launch_from_button_click", true);
			startActivityForResult(helpIntent, 2000);
			break;
		case R.id.textview_recommend:
			 String appName = AppUtils.getAppName(this);
				String shareText = "Hey, Try this TRENDY new Lock Screen App in Town, 'Knock Lock' NOW..!!!";
				// The store link is built from the running package name.
				shareText += "\nDownload it today from :\nhttp://play.google.com/store/apps/details?id=" + getPackageName();
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
				startActivity(Intent.createChooser(sendIntent, "Share Via"));
			break;

		// Analog hides the 12h/24h buttons and highlights only itself; is12HourFormat is left as
		// is, and OK ignores it for analog.
		case R.id.button_analog_clock:
			clockType = "analogclock";
			button12Hour.setVisibility(View.GONE);
			button24Hour.setVisibility(View.GONE);
			analogClockButton
					.setBackgroundResource(R.drawable.selected_button_bg);
			analogClockButton.setTextColor(getResources().getColor(
					R.color.selected_button_text_color));
			digitalClockButton
					.setBackgroundResource(R.drawable.popup_button_bg);
			digitalClockButton.setTextColor(getResources().getColor(
					R.color.text_color_custom_setting));
			button12Hour.setBackgroundResource(R.drawable.popup_button_bg);
			button12Hour.setTextColor(getResources().getColor(
					R.color.text_color_custom_setting));
			button24Hour.setBackgroundResource(R.drawable.popup_button_bg);
			button24Hour.setTextColor(getResources().getColor(
					R.color.text_color_custom_setting));

			break;
		// Digital only reveals the format buttons; the highlights change when 12h or 24h is
		// tapped.
		case R.id.button_digital_clock:
			clockType = "digitalclock";
			button12Hour.setVisibility(View.VISIBLE);
			button24Hour.setVisibility(View.VISIBLE);

			break;
		case R.id.button_12h:
			// Tapping a format also picks digital, so OK saves clock_type "digitalclock" along
			// with that format.
			clockType = "digitalclock";
			updateTimeFormatButtons(true);
			is12HourFormat = true;

			break;
		case R.id.button_24h:
			clockType = "digitalclock";
			updateTimeFormatButtons(false);
			is12HourFormat = false;
			break;

		case R.id.button_ok:
			SharedPreferences.Editor editor = prefs.edit();
			if (clockType.equals("analogclock")) {
				editor.putString("clock_type",
						"analogclock");
			} else {
				editor.putString("clock_type",
						"digitalclock");
				// is12HourFormat starts as stored, so choosing digital without tapping 12h or 24h
				// keeps the stored format ("24hours" when none is). time_format is written only for
				// the digital clock, so choosing analog keeps the old format value.
				if (is12HourFormat) {
					editor.putString("time_format",
							"12hours");
				} else {
					editor.putString("time_format",
							"24hours");
				}
			}

			editor.commit();

			// Dismissing rather than removing keeps the dialog cached, so the next show keeps the
			// last tapped highlights and button visibility.
			dismissDialog(2);
			break;
		case R.id.button_custom:
			// The theme dialog is closed before each launch; the 10100 result falls through
			// onActivityResult to the image-saving path.
			dismissDialog(1);
			Intent customThemeIntent = new Intent(CustomSettingActivity.this,
					CustomThemeActivity.class);
			customThemeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(customThemeIntent, 10100);
			break;
		case R.id.button_gallery:
			dismissDialog(1);
			startedFromIntent = true;
			// The gallery result (1111) is accepted only when its URI authority is "media".
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// setType alone would clear the media uri
			galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(
					Intent.createChooser(galleryIntent, "Select Image"), 1111);
			break;
		case R.id.button_camera:
			dismissDialog(1);
			startedFromIntent = true;
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The image goes to a folder named after the app on external storage, and each capture
			// targets the same file name.
			File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
			mediaStorageDir.mkdirs();
			cameraImageUri=Uri.fromFile(new File(mediaStorageDir, "Knocklock_camera_image.jpg"));
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			cameraIntent.putExtra("return-data", true);
			startActivityForResult(cameraIntent, 1010);
			break;

		}
	}

	/**
	 * Highlights digital plus the chosen format and dims analog and the other format; it is called
	 * only from the 12h and 24h cases.
	 */
	private void updateTimeFormatButtons(boolean is12Hours) {
		analogClockButton.setBackgroundResource(R.drawable.popup_button_bg);
		analogClockButton.setTextColor(getResources().getColor(
				R.color.text_color_custom_setting));
		digitalClockButton.setBackgroundResource(R.drawable.selected_button_bg);
		digitalClockButton.setTextColor(getResources().getColor(
				R.color.selected_button_text_color));
		if (is12Hours) {
			button12Hour.setBackgroundResource(R.drawable.selected_button_bg);
			button12Hour.setTextColor(getResources().getColor(
					R.color.selected_button_text_color));
			button24Hour.setBackgroundResource(R.drawable.popup_button_bg);
			button24Hour.setTextColor(getResources().getColor(
					R.color.text_color_custom_setting));
		} else {
			button12Hour.setBackgroundResource(R.drawable.popup_button_bg);
			button12Hour.setTextColor(getResources().getColor(
					R.color.text_color_custom_setting));
			button24Hour.setBackgroundResource(R.drawable.selected_button_bg);
			button24Hour.setTextColor(getResources().getColor(
					R.color.selected_button_text_color));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Theme dialog: its custom, gallery and camera buttons are all routed to onClick.
		if (id == 1) {
			Dialog dialog = new Dialog(CustomSettingActivity.this);
			// The window's own background is transparent, so only the inflated layout's
			// background shows.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater
					.from(CustomSettingActivity.this);
			LinearLayout dialogLayout = (LinearLayout) inflater.inflate(
					R.layout.theme_dialog_layout, null);
			dialog.setContentView(dialogLayout);
			// The layout is sized to three quarters of the screen width; for example, 1080 px
			// gives (int)(810.0) = 810 px.
			float screenWidth = getResources().getDisplayMetrics().widthPixels;
			dialogLayout.getLayoutParams().width = (int) (screenWidth * 0.75);
			View button = dialogLayout
					.findViewById(R.id.button_custom);
			button.setOnClickListener(this);
			button = dialogLayout.findViewById(R.id.button_gallery);
			button.setOnClickListener(this);
			button = dialogLayout.findViewById(R.id.button_camera);
			button.setOnClickListener(this);
			return dialog;
		} else if (id == 2) {
			Dialog dialog = new Dialog(CustomSettingActivity.this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater
					.from(CustomSettingActivity.this);
			LinearLayout dialogLayout = (LinearLayout) inflater.inflate(
					R.layout.clock_popup_layout, null);
			dialog.setContentView(dialogLayout);
			float screenWidth = getResources().getDisplayMetrics().widthPixels;
			dialogLayout.getLayoutParams().width = (int) (screenWidth * 0.75);
			analogClockButton = (Button) dialogLayout
					.findViewById(R.id.button_analog_clock);
			digitalClockButton = (Button) dialogLayout
					.findViewById(R.id.button_digital_clock);
			button12Hour = (Button) dialogLayout.findViewById(R.id.button_12h);
			button24Hour = (Button) dialogLayout.findViewById(R.id.button_24h);
			View buttonOk = dialogLayout
					.findViewById(R.id.button_ok);
			// The format buttons start hidden even when digital is stored, and they show only
			// after digital is tapped.
			button12Hour.setVisibility(View.GONE);
			button24Hour.setVisibility(View.GONE);
			analogClockButton.setOnClickListener(this);
			digitalClockButton.setOnClickListener(this);
			button12Hour.setOnClickListener(this);
			button24Hour.setOnClickListener(this);
			buttonOk.setOnClickListener(this);
			// Highlights follow the stored values at build time, matching how onCreate seeds
			// clockType and is12HourFormat.
			if (prefs.getString("clock_type",
					"analogclock").equals("analogclock")) {
				analogClockButton
						.setBackgroundResource(R.drawable.selected_button_bg);
				analogClockButton.setTextColor(getResources().getColor(
						R.color.selected_button_text_color));
				digitalClockButton
						.setBackgroundResource(R.drawable.popup_button_bg);
				digitalClockButton.setTextColor(getResources().getColor(
						R.color.text_color_custom_setting));
				button12Hour.setBackgroundResource(R.drawable.popup_button_bg);
				button12Hour.setTextColor(getResources().getColor(
						R.color.text_color_custom_setting));
				button24Hour.setBackgroundResource(R.drawable.popup_button_bg);
				button24Hour.setTextColor(getResources().getColor(
						R.color.text_color_custom_setting));
			} else {
				analogClockButton
						.setBackgroundResource(R.drawable.popup_button_bg);
				analogClockButton.setTextColor(getResources().getColor(
						R.color.text_color_custom_setting));
				digitalClockButton
						.setBackgroundResource(R.drawable.selected_button_bg);
				digitalClockButton.setTextColor(getResources().getColor(
						R.color.selected_button_text_color));
				if (prefs.getString("time_format", "24hours")
						.equals("12hours")) {
					button12Hour
							.setBackgroundResource(R.drawable.selected_button_bg);
					button12Hour.setTextColor(getResources().getColor(
							R.color.selected_button_text_color));
					button24Hour
							.setBackgroundResource(R.drawable.popup_button_bg);
					button24Hour.setTextColor(getResources().getColor(
							R.color.text_color_custom_setting));
				} else {
					button24Hour
							.setBackgroundResource(R.drawable.selected_button_bg);
					button24Hour.setTextColor(getResources().getColor(
							R.color.selected_button_text_color));
					button12Hour
							.setBackgroundResource(R.drawable.popup_button_bg);
					button12Hour.setTextColor(getResources().getColor(
							R.color.text_color_custom_setting));
				}
			}
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("CustomSettingActivity.onActivityResult()");
		
		// Request codes 10, 15, 12 and 2000 each return early; any other code (1010 camera, 1111
		// gallery, 10100 custom theme) falls through to the image-saving code below.
		if(requestCode == 10)
		{
			// Canceling pattern setup closes the screen only when no password is saved yet.
			if (resultCode == RESULT_CANCELED) {
				if (prefs.getBoolean("is_password_save", false)) {
				} else {
					finish();
				}
				shouldCheckPassword = false;
				return;
			} else {
				// After a pattern is set, the service starts only if a password is saved; the lock
				// toggle is not read here.
				if (prefs.getBoolean("is_password_save", false)) {
					Intent serviceIntent = new Intent(CustomSettingActivity.this,
							ScreenLockService.class);
					startService(serviceIntent);
				}
				shouldCheckPassword = false;
				return;
			}
		}else if (requestCode == 15) {
			// First-run trace: onCreate starts 15, RESULT_OK here starts pattern setup (10), and
			// RESULT_CANCELED finishes the activity.
			if(resultCode == RESULT_CANCELED)
			{
				finish();
				return;
			}
			else{
				Intent patternIntent = new Intent(CustomSettingActivity.this,
						PatternSetupActivity.class);
				startActivityForResult(patternIntent, 10);
				return;
			}
		} else if (requestCode == 12) {
			// Backing out of the password check closes settings.
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			} else {	
				// Help follows a successful check while help_show_again is true, which is its
				// default.
				if(prefs.getBoolean("help_show_again", true))
				{
					Intent helpIntent = new Intent(CustomSettingActivity.this,
							HelpActivity.class);
					startActivityForResult(helpIntent, 2000);
				}
				shouldCheckPassword = false;
				return;
			}
		} else if (requestCode == 2000) {
			// Canceled help leaves the flag true, so the next onStart asks for the password; any
			// other result skips it.
			if (resultCode == RESULT_CANCELED) {
				shouldCheckPassword = true;
				return;
			} else {
				shouldCheckPassword = false;
				return;
			}
		}
		// Slot 21 of the "screen_lock" store holds the ThemeSetting; a null entry is replaced by a
		// fresh one so the later put has a value.
		SettingsStore customSetting = SettingsHelper.getSettings(this, "screen_lock");
		ThemeSetting imageSetting = (ThemeSetting) customSetting.get(21);
		System.out.println("CustomSetting.onActivityResult()------------"+imageSetting);
		if(imageSetting==null){
			imageSetting = new ThemeSetting();
		}
		// Only RESULT_OK saves. For 10100 neither branch sets the image, so the entry is saved as
		// read, and theme_lauch_key is still set false.
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = null;
			
			if (requestCode == 1010) {
				// A null uri shows a toast and returns before shouldCheckPassword is cleared, so
				// the next onStart asks for the password.
				if(cameraImageUri==null){
					 Toast.makeText(this, "Not Capture Image from camera", Toast.LENGTH_SHORT).show();
					 return ;
				}
				selectedImageUri = cameraImageUri;
				imageSetting.useCustomImage = true;
				imageSetting.imagePath = selectedImageUri.toString();
				
			} else if (requestCode == 1111) {   
			
				if(data==null || data.getData()==null){
					 Toast.makeText(this, "Image Empty", Toast.LENGTH_SHORT).show();
					 return ;
				}
				// Any other provider's authority is shown in the toast, and nothing is saved.
				if(!"media".equalsIgnoreCase(data.getData().getAuthority()))
				{
				 Toast.makeText(this, "Only picture select from mobile gallery not permission: "+data.getData().getAuthority(), Toast.LENGTH_SHORT).show();
				 return ;
				}
				selectedImageUri = data.getData();
				imageSetting.useCustomImage = true;
				imageSetting.imagePath = selectedImageUri.toString();
			} 
			// theme_lauch_key is cleared on every RESULT_OK that reaches here, before the store is
			// saved.
			prefs.edit().putBoolean("theme_lauch_key", false).commit();
			customSetting.put(21, imageSetting);
			// A failed save is only printed; the preference above is already committed, and the
			// flag below still changes.
			try {
				customSetting.save(this);
			} catch (SettingsSaveException e) {
				e.printStackTrace();
			}
		}
		// Reached by any result that avoids an early return, including canceled picks, so
		// returning from those screens skips the password check.
		shouldCheckPassword = false;
	}
	
}
