package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Playlist manager screen.
 */
public class PlaylistsActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return new PlaylistsFragment();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.playlist_settings);
    }
}
