/*
 * A shared dialog button listener that cancels whatever dialog it is attached to. The single
 * INSTANCE holds no state and is reused.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public static final CancelClickListener INSTANCE = new CancelClickListener();

    private CancelClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
