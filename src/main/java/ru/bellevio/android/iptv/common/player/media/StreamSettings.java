package ru.bellevio.android.iptv.common.player.media;

import android.content.Context;

import ru.bellevio.android.iptv.common.R;

/**
 * Player options of one channel, stored per stream URL (video_preferences): decoder (one for
 * local playback, one while casting), aspect ratio, scale in percent and the chosen tracks.
 */
public class StreamSettings {

    /** Decoder choice; getValue() is the number stored in the codec columns. */
    public enum DecoderMode {
        AUTO,
        HARDWARE,
        HARDWARE_PLUS,
        SOFTWARE;

        public int getValue() {
            return ordinal();
        }

        /** AUTO for an unknown value. */
        public static DecoderMode fromValue(int value) {
            DecoderMode[] modes = values();
            return value >= 0 && value < modes.length ? modes[value] : AUTO;
        }
    }

    /**
     * Video aspect handling. The layout code switches on ordinal(): best fit, 16:9, 4:3, fill.
     * The names, lower-cased, are the default_aspect_ratio preference values.
     */
    public enum AspectRatio {
        BEST_FIT(R.string.aspect_ratio_best_fit),
        RATIO_16_9(R.string.aspect_ratio_16_9),
        RATIO_4_3(R.string.aspect_ratio_4_3),
        FILL(R.string.aspect_ratio_fill);

        private final int labelRes;

        AspectRatio(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getValue() {
            return ordinal();
        }

        public String getLabel(Context context) {
            return context.getString(labelRes);
        }

        /** BEST_FIT for an unknown value. */
        public static AspectRatio fromValue(int value) {
            return fromIndex(value);
        }

        public static AspectRatio fromIndex(int index) {
            AspectRatio[] ratios = values();
            return index >= 0 && index < ratios.length ? ratios[index] : BEST_FIT;
        }
    }

    private DecoderMode codec;
    private DecoderMode chromecastCodec;
    private AspectRatio aspectRatio;
    private int scale;
    private int audioTrack;
    private int subtitleTrack;

    public StreamSettings(DecoderMode codec, DecoderMode chromecastCodec, AspectRatio aspectRatio,
                          int scalePercent, int audioTrack, int subtitleTrack) {
        this.codec = codec;
        this.chromecastCodec = chromecastCodec;
        this.aspectRatio = aspectRatio;
        this.scale = scalePercent;
        this.audioTrack = audioTrack;
        this.subtitleTrack = subtitleTrack;
    }

    StreamSettings copy() {
        return new StreamSettings(codec, chromecastCodec, aspectRatio, scale, audioTrack, subtitleTrack);
    }

    public DecoderMode getDecoderMode(boolean cast) {
        return cast ? chromecastCodec : codec;
    }

    public void setDecoderMode(DecoderMode mode, boolean cast) {
        if (cast) {
            chromecastCodec = mode;
        } else {
            codec = mode;
        }
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** Percent; 100 is the natural size. */
    public int getScale() {
        return scale;
    }

    public int getScalePercent() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** -1 = the stream's default. */
    public int getAudioTrack() {
        return audioTrack;
    }

    public int getAudioTrackIndex() {
        return audioTrack;
    }

    public void setAudioTrack(int audioTrack) {
        this.audioTrack = audioTrack;
    }

    /** -1 = none. */
    public int getSubtitleTrack() {
        return subtitleTrack;
    }

    public int getSubtitleTrackIndex() {
        return subtitleTrack;
    }

    public void setSubtitlesTrack(int subtitleTrack) {
        this.subtitleTrack = subtitleTrack;
    }

    @Override
    public String toString() {
        return "StreamSettings{codec=" + codec + ", chromecastCodec=" + chromecastCodec
                + ", aspectRatio=" + aspectRatio + ", scale=" + scale
                + ", audioTrack=" + audioTrack + ", subtitleTrack=" + subtitleTrack + '}';
    }
}
