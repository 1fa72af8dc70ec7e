/*
 * Forwards a click on the dialog's negative button to the owning PIN fragment, which reports it to
 * its listener as a denied PIN.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.DialogInterface;

final class NegativeButtonListener implements DialogInterface.OnClickListener {
    private final PinCodeDialogFragment fragment;

    NegativeButtonListener(PinCodeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.onNegativeClick(dialog, which);
    }
}
