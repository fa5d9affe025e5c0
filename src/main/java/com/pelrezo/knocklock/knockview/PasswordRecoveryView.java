/*
 * Security-question overlay, opened from the knock lock's recovery button. The singleton's
 * constructor inflates the layout, and setupViews fills in the question and wires the show/hide
 * checkbox and the back and OK buttons. addRecoveryView clears the answer field and adds the
 * layout as a system-error window. Both buttons remove the window and null the layout and the
 * instance, so the next getInstance rebuilds everything. A correct answer sets
 * is_password_recovered, resets the app locks and opens the change screen for the current
 * screen-lock type.
 */
package com.pelrezo.knocklock.knockview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.knocklock.KnockLockChangeActivity;
import com.pelrezo.knocklock.PatternLockChangeActivity;
import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.ShutterLockChangeActivity;
import com.pelrezo.knocklock.TimeLockChangeActivity;
import com.pelrezo.knocklock.applock.AppLockManager;
import com.pelrezo.knocklock.utils.HiddenPasswordTransformation;
import com.pelrezo.knocklock.utils.LockUtils;

public class PasswordRecoveryView {

	Context context;
	SharedPreferences prefs;
	LinearLayout recoveryLayout;
	private static final String TAG = PasswordRecoveryView.class.getName();

	/**
	 * Nulled by the back and OK handlers, so a new instance with freshly wired views follows each
	 * dismissal.
	 */
	static PasswordRecoveryView instance;

	/**
	 * The constructor of the PasswordRecoveryView class
	 * 
	 * @param context
	 *            : the context of the calling activity
	 */
	private PasswordRecoveryView(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);

		recoveryLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.forgot_password_view, null);
		recoveryLayout.setBackgroundColor(this.context.getResources().getColor(
				R.color.app_bg));
		setupViews();
	}

	public static PasswordRecoveryView getInstance(Context context) {
		if (null == instance) {
			instance = new PasswordRecoveryView(context);
		}
		return instance;
	}

	/**
	 * sets up views before showing the view : set's question.
	 */
	private void setupViews() {

		try {
			// The stored index selects an entry from the security_questions array. An index
			// outside that array throws, and the outer catch only logs it.
			int questionIndex = prefs.getInt("question_index", 0);

			// set custom question :
			TextView questionTextView = (TextView) recoveryLayout
					.findViewById(R.id.textview_question);
			String question = context.getResources().getStringArray(
					R.array.security_questions)[questionIndex];

			// The "other" entry shows the user's own question from preferences, which is empty if
			// none was saved.
			if (question.equalsIgnoreCase(context.getResources().getString(
					R.string.other))) {
				String customQuestion = prefs.getString(
						"custom_security_question", "");
				questionTextView.setText(customQuestion);
			} else {
				questionTextView.setText(question);
			}

			final EditText answerField = (EditText) recoveryLayout
					.findViewById(R.id.edittext_answer);

			answerField.clearFocus();
			answerField.setFocusable(true);
			answerField.requestFocus();
			CheckBox showPassword = (CheckBox) recoveryLayout
					.findViewById(R.id.checkbox_show_character);
			// The box is checked before its listener is attached, so this initial check does not
			// change the answer field.
			showPassword.setChecked(true);
			
			showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
					if (isChecked) {
						// show password
						checkbox.setText(R.string.hide_character);
						answerField.setTransformationMethod(null);
						answerField.setInputType(InputType.TYPE_CLASS_TEXT);
						answerField.setSelection(answerField.getText().length());
					} else {
						// hide password
						checkbox.setText(R.string.show_character);
						answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						answerField.setTransformationMethod(new HiddenPasswordTransformation());
						answerField.setSelection(answerField.getText().length());
					}
				}
			});

			// show keyboard automatically :
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Shown with a forced request. addRecoveryView also asks for an always-visible
			// keyboard on the window.
			imm.showSoftInput(answerField, InputMethodManager.SHOW_FORCED);

			recoveryLayout.findViewById(R.id.act_forget_back)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// After the first tap removes the window the layout is null, so a
							// repeated tap does nothing.
							if (recoveryLayout != null) {
								WindowManager windowManager = LockUtils
										.getWindowManager(context);
								windowManager.removeView(recoveryLayout);
								recoveryLayout = null;
								instance = null;
							}
						}
					});
			recoveryLayout.findViewById(R.id.act_forget_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (recoveryLayout != null) {
								String answer = ((EditText) recoveryLayout
										.findViewById(R.id.edittext_answer))
										.getText().toString();
								String savedAnswer = prefs.getString(
										"security_answer", null);
								// The match is exact and case-sensitive. A missing or empty saved
								// answer never matches, so recovery fails until an answer is
								// saved.
								if (savedAnswer != null
										&& savedAnswer.length() > 0
										&& savedAnswer.equals(answer)) {
									// commit writes synchronously, so the flag is stored before
									// the change screen starts.
									prefs.edit()
											.putBoolean("is_password_recovered",
													true).commit();

									WindowManager windowManager = LockUtils
											.getWindowManager(context);
									windowManager.removeView(recoveryLayout);
									// The overlay is removed before the change screen opens, and
									// the references are dropped afterwards.
									openLockChangeScreen();
									recoveryLayout = null;
									instance = null;
									InputMethodManager imm = (InputMethodManager) context
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											answerField.getWindowToken(), 0);
								} else {
									// On a wrong answer, the field is emptied and the error
									// appears as its hint, leaving the window open for another
									// try.
									answerField.setText("");
									answerField
											.setHint(context
													.getResources()
													.getString(
															R.string.incorrect_answer));
								}
							}
						}
					});

		} catch (Exception e) {
			LockUtils.sendAnalytics(TAG,
					"catch block executed.---" + e);
		}
	}

	/**
	 * Shows the recovery view as a system overlay window.
	 */
	public void addRecoveryView() {
		try {
			WindowManager windowManager = LockUtils.getWindowManager(context);
			// A system-error overlay that is also shown over the lock screen. Adding a layout that
			// is already attached throws, and the catch only logs it.
			WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.OPAQUE);
			// the keyboard shows once the window is up
			windowLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
			((EditText) recoveryLayout.findViewById(R.id.edittext_answer))
					.setText("");
			windowManager.addView(recoveryLayout, windowLayoutParams);
		} catch (Exception e) {
			LockUtils.sendAnalytics(TAG,
					"PasswordRecoveryView.addRecoveryView()---"
							+ e);
		}
	}

	/**
	 * Once the security question is answered correctly, opens the change
	 * screen of the current screen lock type.
	 */

	void openLockChangeScreen() {
		// All app locks are cleared and reset before the change screen opens.
		AppLockManager.getInstance(context).clearLocks();
		prefs = context.getSharedPreferences("knocklock_pref",
				Context.MODE_PRIVATE);
		// The lock type defaults to 1 (knock). Types 1 to 4 each open their change activity, and
		// any other value opens nothing.
		int currentType = prefs.getInt("current_screenlock_type",
				1);
		AppLockManager.getInstance(context).resetLocks();
		switch (currentType) {

		case 1:
			Intent knockLockChangeIntent = new Intent(context,
					KnockLockChangeActivity.class);
			// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
			// empties that task first, and NO_HISTORY keeps the change screen out of the back
			// stack.
			knockLockChangeIntent
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(knockLockChangeIntent);
			break;

		case 2:
			Intent patternLockChangeIntent = new Intent(context,
					PatternLockChangeActivity.class);
			patternLockChangeIntent
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(patternLockChangeIntent);
			break;

		case 3:
			Intent shutterLockChangeIntent = new Intent(context,
					ShutterLockChangeActivity.class);
			shutterLockChangeIntent
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(shutterLockChangeIntent);
			break;

		case 4:
			Intent timeLockChangeIntent = new Intent(context,
					TimeLockChangeActivity.class);
			timeLockChangeIntent
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(timeLockChangeIntent);
			break;

		}

	}
}
