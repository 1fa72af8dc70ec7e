package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/**
 * The controller's event dispatcher. Everything it dispatches goes on to the service's own
 * dispatcher, where the service, the activity and the controls listen.
 */
public class PlaybackDelegate extends EventDispatcher {

    private final EventDispatcher dispatcher;

    private final PlaybackService playbackService;

    PlaybackDelegate(PlaybackService playbackService) {
        super(playbackService.getEventDispatcher());
        this.dispatcher = playbackService.getEventDispatcher();
        this.playbackService = playbackService;
    }

    public void release() {
        clearPending();
    }

    @Deprecated
    public void resetEngine() {
        clearPending();
    }

    public void setPosition(int position) {
        playbackService.getPlayer().seekInPlayer(position);
    }

    /** Plays source, which carries its start position. */
    public void setSource(PlaybackItem source) {
        playbackService.startSource(source, false, null);
    }

    /**
     * With the main engine the event goes through this delegate's own dispatch. Otherwise local
     * listeners are notified first and the event is then sent straight to the service's
     * dispatcher, bypassing this delegate's dispatch.
     */
    public void switchSource(PlayerEvent playerEvent, boolean useMainEngine) {
        if (useMainEngine) {
            dispatch(playerEvent);
            return;
        }
        notifyListeners(playerEvent);
        this.dispatcher.dispatch(playerEvent);
    }
}
