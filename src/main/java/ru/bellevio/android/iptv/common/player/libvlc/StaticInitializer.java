package ru.bellevio.android.iptv.common.player.libvlc;

/**
 * Created once when VlcPlaybackController loads. LibVLC's stand-in needs no native library, so
 * there is nothing to prepare.
 */
final class StaticInitializer {
}
