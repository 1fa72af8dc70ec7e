package ru.bellevio.android.iptv.common.parent;

import android.content.DialogInterface;

/**
 * Shared stateless placeholder for the positive button. The real handling is attached after the
 * dialog is shown.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
    static final NoOpClickListener INSTANCE = new NoOpClickListener();

    private NoOpClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The positive button gets its own click listener once the dialog is shown
    }
}
