/*
 * Handles the OK button of PerformanceWarningDialog. For the PerformanceWarning type it enables
 * cast transcoding through AppPreferences with false as the second argument, its only difference
 * from the don't-ask-again listener.
 */
package ru.bellevio.android.iptv.common.player.dialog;

import android.content.Context;
import android.content.DialogInterface;

import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Listener for dialog positive button.
 */
class WarningPositiveListener implements DialogInterface.OnClickListener{

    final PerformanceWarningDialog owner;

    WarningPositiveListener(PerformanceWarningDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (PerformanceWarningDialog.getType(owner)) {
            case PerformanceWarning:
                Context context = owner.getContext();
                // Without a context, after the fragment detaches, the click changes nothing.
                if (context != null) {
                    AppPreferences.getInstance(context).setCastTranscodingEnabled(true, false);
                }
                break;
        }
    }
}
