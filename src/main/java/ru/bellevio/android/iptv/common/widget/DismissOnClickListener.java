/*
 * Shared, stateless button handler that only dismisses the dialog it belongs to; the parental
 * control dialog uses it for its positive button.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();

    private DismissOnClickListener() {
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
