/*
 * Message kinds for PlayerMessenger: each constant's ordinal is used as the Handler message code,
 * so pending messages of one command can be removed together. The flag marks commands that
 * cancelAllCancelable removes; the four ACTIVITY_ commands are kept.
 */
package ru.bellevio.android.iptv.common.player.control;

public enum PlayerCommand {
    ACTIVITY_START(false),
    ACTIVITY_RESUME(false),
    ACTIVITY_PAUSE(false),
    ACTIVITY_STOP(false),
    START(true),
    LOAD(true),
    ACQUIRE_AND_START(true),
    RELEASE(true),
    FORCE_PAUSE(true),
    TOGGLE_CODEC(true),
    PROGRESS(true),
    RESTORE_CHROMECAST_CONNECTION(true),
    VIDEO_TRACK_ENABLED(true),
    SETUP_AUDIO(true),
    SETUP_SPU(true),
    SETUP_GEOMETRY(true),
    START_VIDEO_LISTENER(true),
    START_SEEK(true),
    FALLBACK(true),
    SELECT_AUDIO_TRACK(true),
    FINISH_SELECT_AUDIO_TRACK(true);


    private boolean cancelable;

    PlayerCommand(boolean cancelable) {
        this.cancelable = cancelable;
    }

    boolean isCancelable() {
        return this.cancelable;
    }
}
