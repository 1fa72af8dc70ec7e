/*
 * Forwards a positive-button click, with the clicked DialogInterface and button code, to the
 * ConfirmDialog this listener was built for.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final ConfirmDialog dialog;

    public ConfirmClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.onConfirmClick(dialog, which);
    }
}
