/*
 * Runs the shared flow for setting a new secret, with subclasses supplying the entry widget,
 * prompt, validity rule and storage keys. Each press of next reads and clears the subclass's
 * entry. The first valid entry is held, and a second entry must match it. If a security answer is
 * already stored, the secret is saved at once. Otherwise the secret is held, the question layout
 * is shown, and the following press saves the question, the answer and the secret together through
 * save, which commits and closes the screen.
 */
package com.pelrezo.knocklock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrezo.knocklock.utils.LockUtils;

/**
 * A change screen: the new secret is entered twice and then saved, with the security question
 * and its answer when none is saved yet.
 */
public abstract class LockChangeActivity extends Activity implements View.OnClickListener {
    protected SharedPreferences prefs;
    private TextView hintView;
    private View questionLayout;
    private Spinner questionSpinner;
    private EditText customQuestion;
    private EditText answer;
    /**
     * The first valid entry, waiting for its confirmation; null while the next valid entry is a
     * first entry.
     */
    private String firstEntry;
    /**
     * Set only once both entries match and no security answer is stored; while it is non-null
     * every click goes to saveWithQuestion.
     */
    private String secret;

    protected abstract int getPrompt();

    protected abstract String getEntry();

    protected abstract void clearEntry();

    protected abstract boolean isValid(String entry);

    /** Stores the secret for the screen lock and for the app lock. */
    protected abstract void saveSecret(SharedPreferences.Editor editor, String secret);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_change);
        prefs = getSharedPreferences("knocklock_pref", MODE_PRIVATE);
        hintView = (TextView) findViewById(R.id.change_hint);
        hintView.setText(getPrompt());
        questionLayout = findViewById(R.id.question_layout);
        questionSpinner = (Spinner) findViewById(R.id.question_spinner);
        customQuestion = (EditText) findViewById(R.id.custom_question);
        answer = (EditText) findViewById(R.id.answer);
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The custom question field appears only when the chosen item's text equals the
                // "other" string, so it depends on that string being in the spinner's items.
                boolean other = getString(R.string.other).equals(parent.getItemAtPosition(position));
                customQuestion.setVisibility(other ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Once the secret is confirmed, the entry widget is no longer read and the click stands
        // for submitting the question form.
        if (secret != null) {
            saveWithQuestion();
            return;
        }
        String entry = getEntry();
        // The entry is cleared before it is judged, so the widget is empty for the next step
        // whether the entry passed or not.
        clearEntry();
        if (!isValid(entry)) {
            // An invalid entry keeps firstEntry, so during confirmation the new-secret prompt
            // appears again but the next valid entry is still compared with the first.
            hintView.setText(getPrompt());
        } else if (firstEntry == null) {
            firstEntry = entry;
            hintView.setText(R.string.confirm_secret);
        } else if (!firstEntry.equals(entry)) {
            // On a mismatch the flow restarts from the first entry; for example "AB" then "AC"
            // drops "AB".
            firstEntry = null;
            hintView.setText(R.string.secrets_differ);
        } else if (prefs.getString("security_answer", "").length() > 0) {
            save(prefs.edit(), entry);
        } else {
            secret = entry;
            hintView.setText(R.string.set_security_question);
            questionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void saveWithQuestion() {
        String answerText = answer.getText().toString();
        boolean other = customQuestion.getVisibility() == View.VISIBLE;
        // The answer must have a non-blank character, and the custom question must too when its
        // field is shown; otherwise nothing is stored and the hint asks again.
        if (answerText.trim().length() == 0 || (other && customQuestion.getText().toString().trim().length() == 0)) {
            hintView.setText(R.string.answer_required);
            return;
        }
        // The spinner position is stored as the question index even for the "other" item, and the
        // answer is stored untrimmed, while the custom question is trimmed.
        SharedPreferences.Editor editor = prefs.edit()
                .putInt("question_index", questionSpinner.getSelectedItemPosition())
                .putString("security_answer", answerText);
        if (other) {
            editor.putString("custom_security_question", customQuestion.getText().toString().trim());
        }
        save(editor, secret);
    }

    private void save(SharedPreferences.Editor editor, String newSecret) {
        // The subclass adds its secret keys to the same editor, so the question, the answer and
        // the secret are written in one commit.
        saveSecret(editor, newSecret);
        // commit writes synchronously, so the values are stored before the toast and before finish
        // closes the screen.
        editor.commit();
        LockUtils.showToastResource(this, R.string.secret_saved);
        finish();
    }
}
