package ru.bellevio.android.iptv.common.player.event;

/**
 * Events of the playback engines. Several listeners switch on ordinal(), so the declaration
 * order is part of the contract: append nothing in between.
 */
public enum PlayerEvent {
    AudioOutputAttached,
    SubtitleOutputAttached,
    VideoOutputSelected,
    Opening,
    Playing,
    Paused,
    Stopped,
    MediaChanged,
    Buffering,
    Error,
    VisualStarted,
    VisualPlaying,
    SeekableChanged,
    LengthChanged,
    EndReached,
    ChromecastSessionEnd,
    ChromecastSessionStart,
    SeekStart,
    SeekEnd
}
