/*
 * Shared stateless click listener that does nothing, for buttons whose only effect is the dialog's
 * own dismissal.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    private NoOpClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int result = ConfirmDialog.DEFAULT_RESULT;
    }
}
