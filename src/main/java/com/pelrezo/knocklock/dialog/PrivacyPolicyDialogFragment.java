/*
 * Builds an alert dialog that shows the privacy policy with accept and later buttons. Accepting
 * sets the userAgreed flag and then runs the acceptance hook, while choosing later only logs.
 */
package com.pelrezo.knocklock.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.View;

import com.pelrezo.knocklock.R;

public class PrivacyPolicyDialogFragment extends DialogFragment {
    /**
     * Only the accept button sets this to true. The later button and dismissal leave it false, and
     * it is not written to savedInstanceState here.
     */
    private boolean userAgreed = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wrapping the hosting activity in a theme gives the dialog the no-title style, so the
        // activity must be attached at this point.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThemeDialogFragmentNoTitle))
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy_msg)
                .setPositiveButton(R.string.accept_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d("ppf", "Set userAgreed to true");
                        userAgreed = true;
                        // Runs after the flag is set, so the hook sees userAgreed as true.
                        onPrivacyAccepted();
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d("ppf", "Set userAgreed to false");
                    }
                })
                .create();
    }

    private void onPrivacyAccepted() {
    }
}
