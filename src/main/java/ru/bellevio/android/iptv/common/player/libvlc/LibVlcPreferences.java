package ru.bellevio.android.iptv.common.player.libvlc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The preferences LibVlcManager builds LibVLC from. A change to any of them rebuilds the instance.
 */
final class LibVlcPreferences {

    /** Read by LibVlcManager so that this class is loaded before the options are built. */
    static int initFlag;

    private static final Collection<String> restartKeys = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "enable_time_stretching_audio",
            "deblocking",
            "enable_frame_skip",
            "subtitle_text_encoding",
            "network_caching",
            "chroma_format",
            "opengl",
            "enable_verbose_mode",
            "casting_passthrough",
            "chromecast_transcoding_quality")));

    private LibVlcPreferences() {
    }

    static Collection<String> getRestartKeys() {
        return restartKeys;
    }
}
