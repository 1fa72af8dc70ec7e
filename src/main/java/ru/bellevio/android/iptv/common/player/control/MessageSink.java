package ru.bellevio.android.iptv.common.player.control;

import androidx.core.util.Consumer;

/** Where player commands are sent; each command has one pending slot. */
public interface MessageSink {

    void cancel(PlayerCommand command);

    void cancelAllCancelable();

    void executeOrPost(PlayerCommand command, Consumer consumer);

    void postDelayed(PlayerCommand command, Consumer consumer, long millis);
}
