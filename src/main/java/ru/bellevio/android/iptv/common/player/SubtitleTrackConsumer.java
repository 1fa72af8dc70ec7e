/*
 * Stores the chosen subtitle track for the item's channel in two places, the channel's in-memory
 * options and the database under subtitles_track.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/** Consumer that saves selected subtitle track. */
public final class SubtitleTrackConsumer implements Consumer<PlaybackController.TrackEntry> {

    public final PlaybackController controller;
    public final PlaybackItem item;

    public SubtitleTrackConsumer(PlaybackController controller, PlaybackItem item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void accept(PlaybackController.TrackEntry e) {
        // An entry named exactly Disable is stored as -1 in place of its index. Any other name,
        // including null, stores e.index; for example, index 2 is stored as 2.
        int selectedTrackIndex;
        // Handle "Disable" option.
        if ("Disable".equals(e.getName()))
            selectedTrackIndex = -1;
        else
            selectedTrackIndex = e.index;

        Channel channel = item.getChannel();
        channel.getOptions().setSubtitlesTrack(selectedTrackIndex);

        // Each call builds a new DatabaseWriter from the controller's context; unlike
        // AudioTrackSaver, this method returns nothing.
        DatabaseWriter databaseWriter = new DatabaseWriter(controller.context);
        databaseWriter.saveOption(channel.getKey(), "subtitles_track", selectedTrackIndex);
    }
}
