package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Supplier;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlaybackController;

/**
 * The audio track names of a player, with the position of the active one (-1 when it is not in the
 * list).
 */
final class StatusSupplier implements Supplier<PlaybackController.TrackSelection> {

    private final MediaPlayer player;

    StatusSupplier(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public PlaybackController.TrackSelection get() {
        List<MediaPlayer.TrackDescription> tracks = TrackHelper.getTracks(player);
        int current = player.getAudioTrack();
        int selected = -1;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            names.add(tracks.get(i).name);
            if (tracks.get(i).id == current) {
                selected = i;
            }
        }
        return new PlaybackController.TrackSelection(names, selected);
    }
}
