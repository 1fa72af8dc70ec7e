/*
 * A dialog button listener that passes a confirmed reset, with its dialog and button id, to
 * AccessControlPreferenceActivity.onResetConfirmed. That method clears the PIN and the access
 * control settings.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.DialogInterface;

public final class ResetConfirmListener implements DialogInterface.OnClickListener {

    public final AccessControlPreferenceActivity activity;

    public ResetConfirmListener(AccessControlPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onResetConfirmed(dialog, which);
    }
}
