/*
 * Stores the chosen audio track for the item's channel in two places, the channel's in-memory
 * options and the database. It then returns the same entry unchanged, so it can sit in a chain of
 * functions.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/** Function that saves selected audio track */
public final class AudioTrackSaver implements Function<PlaybackController.TrackEntry, PlaybackController.TrackEntry> {

    public final PlaybackController controller;
    public final PlaybackItem item;

    public AudioTrackSaver(PlaybackController controller, PlaybackItem item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public PlaybackController.TrackEntry apply(PlaybackController.TrackEntry e) {
        int selectedTrackIndex = e.index;

        Channel channel = item.getChannel();
        channel.getOptions().setAudioTrack(selectedTrackIndex);

        // Each call builds a new DatabaseWriter from the controller's context and saves the track
        // index under the channel key with the option name audio_track.
        DatabaseWriter databaseWriter = new DatabaseWriter(controller.context);
        databaseWriter.saveOption(channel.getKey(), "audio_track", selectedTrackIndex);
       return e;
    }
}
