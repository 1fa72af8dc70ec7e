package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.handlers.Connector;
import ru.bellevio.android.iptv.common.player.events.handlers.Listener;
import ru.bellevio.android.iptv.common.player.events.handlers.Reporter;
import ru.bellevio.android.iptv.common.player.events.handlers.Worker;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.Threads;

/**
 * Wraps a two-stage Worker chain. The outer worker, with the Reporter, feeds a private
 * EventDispatcher whose inner worker, with the Connector, dispatches into the service's own
 * dispatcher.
 */
public class PlaybackDelegate extends EventDispatcher {

    private final EventDispatcher dispatcher;

    private final Worker worker;

    PlaybackDelegate(PlaybackService playbackService) {
        EventDispatcher eventDispatcher = playbackService.getEventDispatcher();
        this.dispatcher = eventDispatcher;
        this.worker = new Worker(playbackService, new EventDispatcher(new Worker(playbackService, eventDispatcher, 5, AppPreferences.getInstance(playbackService), AppLogger.getInstance(), Threads.MAIN, new Connector(playbackService))), 2, AppPreferences.getInstance(playbackService), AppLogger.getInstance(), Threads.MAIN, new Reporter(playbackService));
        // The Listener drives the outer worker, so events dispatched through this delegate reach
        // the worker chain.
        addListener(new Listener(playbackService, this.worker));
    }

    public void release() {
        this.worker.stop();
    }

    @Deprecated
    public void resetEngine() {
        this.worker.reset();
    }

    public void setPosition(int position) {
        this.worker.seek(position);
    }

    public void setSource(PlaybackItem source) {
        this.worker.load(source);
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
