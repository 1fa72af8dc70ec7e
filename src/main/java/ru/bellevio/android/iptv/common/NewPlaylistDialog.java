/*
 * Editor dialog for adding a playlist, titled with the addPlaylist string, which opens the saved
 * playlist as soon as OK builds it.
 */
package ru.bellevio.android.iptv.common;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.util.PlaylistIntents;

public class NewPlaylistDialog extends PlaylistEditorDialog {

    @Override
    protected String getDialogTitle() {
        return getString(R.string.addPlaylist);
    }

    @Override
    protected boolean isValidSource(String nameValue) {
        // Returning true keeps the name row editable and visible, and makes savePlaylist derive
        // the stored name through AppUtils.nameFromSource.
        return true;
    }

    @Override
    protected void onPlaylistSaved(Playlist playlist) {
        PlaylistIntents.openPlaylist(getActivity(), playlist);
    }
}
