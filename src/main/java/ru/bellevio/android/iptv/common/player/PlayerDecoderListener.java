package ru.bellevio.android.iptv.common.player;

/**
 * The decoder submenu of the controller view: a chosen decoder goes to the activity, which
 * switches the player and stores the choice for the channel.
 */
public final class PlayerDecoderListener implements MediaControllerView.DecoderListener {
    public final VideoActivity owner;

    public PlayerDecoderListener(VideoActivity owner) {
        this.owner = owner;
    }
}
