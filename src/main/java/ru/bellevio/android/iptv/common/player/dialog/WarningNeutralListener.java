/*
 * Handles the don't-ask-again button of PerformanceWarningDialog. For the PerformanceWarning type
 * it enables cast transcoding through AppPreferences, passing true as the second argument where
 * the OK listener passes false.
 */
package ru.bellevio.android.iptv.common.player.dialog;

import android.content.Context;
import android.content.DialogInterface;

import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Listener for dialog neutral button.
 */
class WarningNeutralListener implements DialogInterface.OnClickListener {

    final PerformanceWarningDialog owner;

    WarningNeutralListener(PerformanceWarningDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (PerformanceWarningDialog.getType(owner)) {
            case PerformanceWarning:
                Context context = owner.getContext();
                // A detached fragment has no context, and then nothing is stored.
                if (context != null) {
                    AppPreferences.getInstance(context).setCastTranscodingEnabled(true, true);
                }
                break;
        }
    }
}
