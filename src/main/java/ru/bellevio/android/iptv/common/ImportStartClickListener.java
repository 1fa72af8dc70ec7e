/*
 * Starts the import on the owning fragment whenever its view is clicked, passing the clicked view
 * straight through to startImport.
 */
package ru.bellevio.android.iptv.common;

import android.view.View;

public final class ImportStartClickListener implements View.OnClickListener {
    public final ImportPlaylistFragment fragment;

    public ImportStartClickListener(ImportPlaylistFragment importPlaylistFragment) {
        fragment = importPlaylistFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.startImport(view);
    }
}
