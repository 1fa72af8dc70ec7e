/*
 * Forwards each checkbox toggle in the parental control list to
 * ParentalControlDialogFragment.onItemChecked, together with the index of the cursor's _id column
 * fixed when the dialog was built.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.DialogInterface;

public final class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
    public final ParentalControlDialogFragment fragment;
    public final int columnIndex;

    public MultiChoiceClickListener(ParentalControlDialogFragment fragment, int columnIndex) {
        this.fragment = fragment;
        this.columnIndex = columnIndex;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
        this.fragment.onItemChecked(this.columnIndex, dialog, which, isChecked);
    }
}
