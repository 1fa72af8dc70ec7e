/*
 * Handles a LibVLC question dialog once a PlayerHost is supplied, choosing by title. An "Insecure
 * site" dialog is dismissed with nothing else done. A "Performance warning" dialog makes the
 * controller dispatch an Error source switch and then stop, and the dialog is not dismissed; any
 * other title is ignored.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import org.videolan.libvlc.Dialog;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.dialog.PerformanceWarningDialog;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;

public final class QuestionDialogConsumer implements Consumer {

    public final VlcPlaybackController.DialogCallbacks callbacks;
    public final Dialog.QuestionDialog dialog;

    public QuestionDialogConsumer(VlcPlaybackController.DialogCallbacks callbacks, Dialog.QuestionDialog questionDialog) {
        this.callbacks = callbacks;
        this.dialog = questionDialog;
    }

    @Override
    public final void accept(Object obj) {
        VlcPlaybackController.DialogCallbacks dialogCallbacks = this.callbacks;
        Dialog.QuestionDialog questionDialog = this.dialog;
        PlayerHost playerHost = (PlayerHost) obj;
        PerformanceWarningDialog.DialogType dialogType;
        playerHost.getFragmentHost();

        // The titles must match exactly, case included, so other wording or another language falls
        // through to the ignored branch.
        if ("Insecure site".equals(questionDialog.getTitle())) {
            questionDialog.dismiss();
            dialogType = null;
        } else if ("Performance warning".equals(questionDialog.getTitle())) {
            dialogType = PerformanceWarningDialog.DialogType.PerformanceWarning;
        } else {
            dialogType = null;
        }
        if (dialogType == PerformanceWarningDialog.DialogType.PerformanceWarning) {
            dialogCallbacks.controller.eventDispatcher().switchSource(PlayerEvent.Error, false);
            dialogCallbacks.controller.stop();
        }
    }
}
