/*
 * Tests password recovery and the screens that change the secrets. openRecoveryFromTheKnockLock
 * shows the screen lock, knocks two wrong entries, then knocks once more and taps recovery, and
 * returns the recovery view as the second window. The other tests drive KnockLockChangeActivity
 * and TimeLockChangeActivity and check what they save in knocklock_pref. That includes the
 * question index and answer that recovery later asks for.
 */
package com.pelrezo.knocklock;

import static com.pelrezo.knocklock.LockTestSupport.click;
import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.window;
import static com.pelrezo.knocklock.LockTestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecoveryAndChangeTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.reset();
        prefs = app.getSharedPreferences("knocklock_pref", 0);
    }

    private View openRecoveryFromTheKnockLock() {
        LockTestSupport.turnScreenOff();
        View lock = window(0);
        // CC fails against AB, and the second failure shows the recovery button. The idles let
        // each wrong message pass.
        click(lock, R.id.knock_c, R.id.knock_c);
        idle(600);
        click(lock, R.id.knock_c, R.id.knock_c);
        idle(600);
        // The recovery view is added above the lock, so it is window 1.
        click(lock, R.id.knock_c, R.id.recovery);
        return window(1);
    }

    @Test
    public void theRightAnswerRemovesTheLockAndOpensTheChangeScreen() {
        // Question index 1 picks the second entry of the security question array.
        prefs.edit().putString("knock_screelock_password", "AB").putInt("question_index", 1)
                .putString("security_answer", "Paris").commit();
        View recovery = openRecoveryFromTheKnockLock();
        assertEquals(app.getResources().getStringArray(R.array.security_questions)[1],
                ((TextView) recovery.findViewById(R.id.textview_question)).getText().toString());
        EditText answer = (EditText) recovery.findViewById(R.id.edittext_answer);
        answer.setText("Lyon");
        click(recovery, R.id.act_forget_ok);
        // A wrong answer empties the field and puts the incorrect-answer text in its hint, and
        // both windows stay.
        assertEquals("", answer.getText().toString());
        assertEquals(app.getString(R.string.incorrect_answer), answer.getHint().toString());
        assertEquals(2, windows().size());

        answer.setText("Paris");
        click(recovery, R.id.act_forget_ok);
        // The right answer removes both windows and starts the knock change screen.
        assertTrue(windows().isEmpty());
        assertEquals(KnockLockChangeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOtherQuestionShowsTheUsersOwnQuestion() {
        // Index 4 makes recovery show the saved custom question instead of one from the array.
        prefs.edit().putString("knock_screelock_password", "AB").putInt("question_index", 4)
                .putString("custom_security_question", "Favourite tea?").commit();
        View recovery = openRecoveryFromTheKnockLock();
        assertEquals("Favourite tea?", ((TextView) recovery.findViewById(R.id.textview_question)).getText().toString());
    }

    @Test
    public void theKnockChangeScreenTakesTheKnocksTwiceAndTheQuestionWhenNoneIsSaved() {
        ActivityController<KnockLockChangeActivity> controller = Robolectric.buildActivity(KnockLockChangeActivity.class).setup();
        Activity activity = controller.get();
        View root = activity.findViewById(android.R.id.content);
        // AC and then AD differ, so the hint says the secrets differ and asks again.
        click(root, R.id.knock_a, R.id.knock_c, R.id.next, R.id.knock_a, R.id.knock_d, R.id.next);
        assertEquals(app.getString(R.string.secrets_differ), ((TextView) activity.findViewById(R.id.change_hint)).getText().toString());
        // AC twice matches. With no answer saved, the question layout appears, and next without an
        // answer is refused.
        click(root, R.id.knock_a, R.id.knock_c, R.id.next, R.id.knock_a, R.id.knock_c, R.id.next);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.question_layout).getVisibility());
        click(root, R.id.next);
        assertEquals(app.getString(R.string.answer_required), ((TextView) activity.findViewById(R.id.change_hint)).getText().toString());

        ((Spinner) activity.findViewById(R.id.question_spinner)).setSelection(2);
        ((EditText) activity.findViewById(R.id.answer)).setText("Hill school ");
        click(root, R.id.next);
        assertTrue(activity.isFinishing());
        // The new secret AC is saved for both the screen lock and the app lock, along with
        // question index 2.
        assertEquals("AC", prefs.getString("knock_screelock_password", null));
        assertEquals("AC", prefs.getString("knock_app_lock_password", null));
        assertEquals(2, prefs.getInt("question_index", -1));

        // the answer is taken as it was typed
        controller.pause().stop().destroy();
        View recovery = openRecoveryFromTheKnockLock();
        ((EditText) recovery.findViewById(R.id.edittext_answer)).setText("Hill school ");
        click(recovery, R.id.act_forget_ok);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theTimeChangeScreenTakesTwoDigitsTwiceAndKeepsASavedQuestion() {
        // A saved answer means no question step, so the screen finishes after the digits alone.
        prefs.edit().putString("security_answer", "Paris").commit();
        Activity activity = Robolectric.buildActivity(TimeLockChangeActivity.class).setup().get();
        EditText digits = (EditText) activity.findViewById(R.id.time_digits);
        View next = activity.findViewById(R.id.next);
        // A single digit is refused, and the hint asks for new time digits.
        digits.setText("7");
        next.performClick();
        assertEquals(app.getString(R.string.enter_new_time_digits), ((TextView) activity.findViewById(R.id.change_hint)).getText().toString());
        // 42 entered twice is accepted and saved for both time locks.
        digits.setText("42");
        next.performClick();
        digits.setText("42");
        next.performClick();
        assertTrue(activity.isFinishing());
        assertEquals("42", prefs.getString("time_screenlock_password", null));
        assertEquals("42", prefs.getString("time_applock_password", null));
    }
}
