/*
 * Forwards a dialog's cancel event to the owning PIN fragment, which then reports a denied PIN to
 * its listener.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
    private final PinCodeDialogFragment fragment;

    CancelDialogListener(PinCodeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.onCancelled(dialog);
    }
}
