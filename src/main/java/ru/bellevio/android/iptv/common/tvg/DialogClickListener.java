/*
 * Dialog button listener that forwards each click, together with the clicked button and the Bundle
 * captured at construction, to TvgUrlEditDialog.saveUrl.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.DialogInterface;
import android.os.Bundle;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final TvgUrlEditDialog owner;
    public final Bundle args;

    public DialogClickListener(TvgUrlEditDialog owner, Bundle args) {
        this.owner = owner;
        this.args = args;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.saveUrl(args, dialog, which);
    }
}
