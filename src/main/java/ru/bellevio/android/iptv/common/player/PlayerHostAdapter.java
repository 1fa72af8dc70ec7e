package ru.bellevio.android.iptv.common.player;

/**
 * The controller view's way back to the activity, e.g. for the favourite item.
 */
public final class PlayerHostAdapter implements MediaControllerView.PlayerHost {
    public final VideoActivity owner;

    public PlayerHostAdapter(VideoActivity owner) {
        this.owner = owner;
    }
}
