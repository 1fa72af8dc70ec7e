package ru.bellevio.android.iptv.common.widget;

import android.content.DialogInterface;

/**
 * Cancel button of the language restart prompt: the stored language stays, so there is nothing
 * to do beyond the dialog closing.
 */
final class CancelLanguageChangeListener implements DialogInterface.OnClickListener {
    final LocalePicker picker;

    CancelLanguageChangeListener(LocalePicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
