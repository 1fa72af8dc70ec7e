/*
 * Opens the file picker when its view is clicked, tagging the request with code 103, which the
 * import fragment's onActivityResult checks before accepting the chosen file.
 */
package ru.bellevio.android.iptv.common;

import android.view.View;

import ru.bellevio.android.iptv.common.util.FilePicker;

public final class ImportFileClickListener implements View.OnClickListener {
    public final ImportPlaylistFragment fragment;

    public ImportFileClickListener(ImportPlaylistFragment importPlaylistFragment) {
        fragment = importPlaylistFragment;
    }

    @Override
    public final void onClick(View view) {
        FilePicker.instance.launchPicker(fragment, 103);
    }
}
