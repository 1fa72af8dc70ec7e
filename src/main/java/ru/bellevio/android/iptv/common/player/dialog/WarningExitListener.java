/*
 * Handles the Cancel button of PerformanceWarningDialog. For the PerformanceWarning type it stops
 * the player of the running PlaybackService, if there is one, and then finishes the VideoActivity,
 * so leaving the warning also ends playback.
 */
package ru.bellevio.android.iptv.common.player.dialog;

import android.content.DialogInterface;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;

/**
 * Listener for dialog negative button. Stops playback and finishes the activity.
 */
class WarningExitListener implements DialogInterface.OnClickListener {

    final PerformanceWarningDialog owner;
    final VideoActivity activity;

    WarningExitListener(PerformanceWarningDialog owner, VideoActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (PerformanceWarningDialog.getType(owner)) {
            case PerformanceWarning:
                PlaybackService service = PlaybackServiceHolder.getService();
                // With no service available, only the activity is finished.
                if (service != null) {
                    service.getPlayer().stop();
                }

                activity.finish();
                break;
        }
    }
}
