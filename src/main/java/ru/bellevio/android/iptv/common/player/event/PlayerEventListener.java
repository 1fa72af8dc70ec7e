/*
 * The callback that EventDispatcher calls, and also implements, for each event it passes on.
 */
package ru.bellevio.android.iptv.common.player.event;

public interface PlayerEventListener {
    void onPlayerEvent(PlayerEvent event);
}
