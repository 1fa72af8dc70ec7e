/*
 * Dismiss callback that hands the dialog to ParentalControlDialogFragment.closeCursor, so the
 * fragment's cursor is closed whenever its list dialog goes away.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ParentalControlDialogFragment fragment;

    public DialogDismissListener(ParentalControlDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        this.fragment.closeCursor(dialog);
    }
}
