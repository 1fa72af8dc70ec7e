/*
 * Show listener that passes both the AlertDialog captured at construction and the DialogInterface
 * being shown to the owner's setFocusOrder once the dialog appears.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final TvgUrlEditDialog owner;
    public final AlertDialog dialog;

    public DialogShowListener(TvgUrlEditDialog owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface d) {
        owner.setFocusOrder(dialog, d);
    }
}
