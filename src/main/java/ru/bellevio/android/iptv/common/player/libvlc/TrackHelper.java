package ru.bellevio.android.iptv.common.player.libvlc;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

/**
 * The audio tracks a user can choose. Positions in this list are the track indexes kept in the
 * stream settings, so LibVLC's "Disable" entry (id -1) is left out.
 */
final class TrackHelper {

    private TrackHelper() {
    }

    static List<MediaPlayer.TrackDescription> getTracks(MediaPlayer mp) {
        List<MediaPlayer.TrackDescription> result = new ArrayList<>();
        MediaPlayer.TrackDescription[] tracks = mp.getAudioTracks();
        if (tracks != null) {
            for (MediaPlayer.TrackDescription track : tracks) {
                if (track.id != -1) {
                    result.add(track);
                }
            }
        }
        return result;
    }
}
