/*
 * Holds a seek request and, when given a PlaybackController, calls seekTo on the controller
 * captured at construction, passing the received controller as the last argument.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Consumer that seeks. */
public final class SeekConsumer implements Consumer<PlaybackController> {

    public final PlaybackController controller;
    public final PlaybackController.SeekState seekState;
    public final long positionMs;

    public SeekConsumer(PlaybackController controller, PlaybackController.SeekState seekState, long positionMs) {
        this.controller = controller;
        this.seekState = seekState;
        this.positionMs = positionMs;
    }

    @Override
    public void accept(PlaybackController pc) {
        // Two controllers take part: the held one makes the call and pc is only an argument, so
        // they need not be the same object.
        controller.seekTo(seekState, positionMs, pc);
    }
}
