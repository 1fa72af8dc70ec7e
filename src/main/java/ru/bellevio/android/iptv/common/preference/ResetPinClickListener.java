/*
 * Handles a click on the reset entry by asking for confirmation in a non-cancelable yes/no dialog.
 * "Yes" goes through ResetConfirmListener to the activity's reset, and "no" cancels the dialog.
 */
package ru.bellevio.android.iptv.common.preference;

import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import ru.bellevio.android.iptv.common.R;

public final class ResetPinClickListener implements Preference.OnPreferenceClickListener {

    public final AccessControlPreferenceActivity activity;

    public ResetPinClickListener(AccessControlPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // No dialog is built once the activity is finishing, but the click is still reported as
        // handled by returning true.
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.reset_question)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new ResetConfirmListener(activity))
                    .setNegativeButton(android.R.string.no, CancelClickListener.INSTANCE);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return true;
    }
}
