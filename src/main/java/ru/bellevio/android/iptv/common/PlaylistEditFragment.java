package ru.bellevio.android.iptv.common;

import androidx.fragment.app.FragmentActivity;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;
import ru.bellevio.android.iptv.common.util.PlaylistIntents;

/**
 * Edits a stored playlist (argument "playlist"); when it is the current one ("is_active"), the
 * edited playlist is opened again.
 */
public class PlaylistEditFragment extends PlaylistEditorDialog {

    @Override
    protected String getDialogTitle() {
        return getString(R.string.playlist_edit_title);
    }

    @Override
    protected void onPlaylistSaved(Playlist playlist) {
        Playlist old = requireArguments().getParcelable("playlist");
        boolean urlChanged = !CommonUtils.areEqual(old.getUrl(), playlist.getUrl());
        // A new URL must be downloaded again, so its update time is reset.
        RecentPlaylists.getInstance(requireContext()).updatePlaylist(playlist.getId(), playlist, urlChanged);

        FragmentActivity activity = getActivity();
        if (requireArguments().getBoolean("is_active") && activity != null) {
            PlaylistIntents.openPlaylist(activity, playlist);
        }
    }
}
