/*
 * Saves the spinner's question position and the trimmed answer to "knock_lock_pref" and returns
 * RESULT_OK. An empty answer is refused with an error on the field. ForgetPassOkListener later
 * checks input against "security_answer".
 */
package common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelrezo.knocklockapps.R;

/**
 * Takes the security question and its answer, used to recover a forgotten pattern.
 */
public class PasswordSetupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_setup);
        final Spinner question = (Spinner) findViewById(R.id.setup_question);
        final EditText answer = (EditText) findViewById(R.id.setup_answer);
        findViewById(R.id.setup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an answer of only spaces count as empty, and it matches the
                // trimmed compare in ForgetPassOkListener.
                String text = answer.getText().toString().trim();
                if (text.length() == 0) {
                    answer.setError(getString(R.string.answer_required));
                    return;
                }
                // The question is kept as its list position, so reordering the spinner's items
                // changes which question a saved index means.
                getSharedPreferences("knock_lock_pref", MODE_PRIVATE).edit()
                        .putInt("question_index", question.getSelectedItemPosition())
                        .putString("security_answer", text).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
