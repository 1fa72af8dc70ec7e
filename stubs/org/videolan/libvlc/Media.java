// Stand-in for org.videolan.libvlc.Media of LibVLC 3.x (libvlc-all): a stream URI with its options and meta.
// No demuxer runs, so what a stream holds (length, tracks) comes from describe(); any other URI holds one
// video and one audio track of unknown length, like a live channel. setMeta, getOptions and describe are
// stand-in entries with no 3.6.0 counterpart.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media extends VLCObject implements IMedia {

    private static final Map<Uri, Content> CONTENTS = new ConcurrentHashMap<>();

    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private final Map<Integer, String> meta = new HashMap<>();

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** What the stream at uri holds: its length in ms (0 = live) and its audio and subtitle languages. */
    public static void describe(Uri uri, long length, String[] audioLanguages, String[] subtitleLanguages) {
        List<Track> tracks = new ArrayList<>();
        tracks.add(new VideoTrack(0, 1280, 720));
        for (String language : audioLanguages) {
            tracks.add(new AudioTrack(tracks.size(), language));
        }
        for (String language : subtitleLanguages) {
            tracks.add(new SubtitleTrack(tracks.size(), language));
        }
        CONTENTS.put(uri, new Content(length, tracks.toArray(new Track[0])));
    }

    Content content() {
        Content content = CONTENTS.get(uri);
        return content != null ? content
                : new Content(0, new Track[] { new VideoTrack(0, 1280, 720), new AudioTrack(1, null) });
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setEventListener(EventListener listener) {
    }

    public synchronized void addOption(String option) {
        options.add(option);
    }

    /** Turns the hardware decoders on or off through the ":codec" option, as the real Media does. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        addOption(enabled ? ":codec=mediacodec_ndk,all" : ":codec=all");
    }

    public synchronized List<String> getOptions() {
        return Collections.unmodifiableList(new ArrayList<>(options));
    }

    public synchronized void setMeta(int id, String value) {
        meta.put(id, value);
    }

    public synchronized String getMeta(int id) {
        return meta.get(id);
    }

    private Track[] nativeGetTracks() {
        return content().tracks.clone();
    }

    static final class Content {
        final long length;
        final Track[] tracks;

        Content(long length, Track[] tracks) {
            this.length = length;
            this.tracks = tracks;
        }
    }
}
