// Stand-in for org.videolan.libvlc.MediaPlayer of LibVLC 3.x (libvlc-all), whose native engine can't run on
// the build and test hosts. Nothing is decoded: play opens the Media's source as the real input does (a file
// must exist, an http(s) address must answer 2xx) and ends in EncounteredError when it can't;
// play/pause/stop/setTime otherwise move a clock and send the events a real player sends, in its order, on
// the main looper; time, length and tracks come from the Media (see Media.describe).
package org.videolan.libvlc;

import android.net.Uri;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer extends VLCObject {

    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESSelected = 0x116;

        protected Event(int type) {
            super(type);
        }

        protected Event(int type, long arg1) {
            super(type, arg1);
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public int getEsChangedType() {
            return (int) arg1;
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        private TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2, STOPPED = 3, ENDED = 4, ERROR = 5;
    private static final long TICK_MS = 250;

    private final Vout vout = new Vout();
    private final Runnable tick = this::tick;
    private volatile EventListener listener;
    private Media media;
    private int state = IDLE;
    private long position;
    private long resumedAt;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private boolean videoEnabled = true;
    private int volume = 100;
    private String aspectRatio;
    private float scale;
    private RendererItem renderer;

    /**
     * Ignores libVLC, so no engine instance backs this player, unlike LibVLC, where the player is
     * created inside the given instance.
     */
    public MediaPlayer(ILibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(IMedia newMedia) {
        if (newMedia != null) {
            ((Media) newMedia).retain();
        }
        if (media != null) {
            media.release();
        }
        media = (Media) newMedia;
        // Setting a media drops the current input without a Stopped event.
        halt(IDLE);
        send(Event.MediaChanged, 0);
    }

    /** The current media with one more reference, which the caller releases. */
    public synchronized IMedia getMedia() {
        if (media != null) {
            media.retain();
        }
        return media;
    }

    public synchronized boolean hasMedia() {
        return media != null;
    }

    public synchronized void play() {
        if (media == null || isReleased() || state == PLAYING) {
            return;
        }
        if (state == PAUSED) {
            resume();
            return;
        }
        Media.Content content = media.content();
        position = 0;
        audioTrack = firstTrack(content, IMedia.Track.Type.Audio);
        spuTrack = -1;
        send(Event.Opening, 0);
        // This check runs on the caller's thread while holding the lock, and for http(s) it can
        // block for up to 3 s to connect plus 3 s to read; LibVLC's play returns at once and opens
        // the input on its own threads.
        if (!opens(media.getUri())) {
            state = ERROR;
            send(Event.EncounteredError, 0);
            return;
        }
        // A single Buffering event at 100 stands in for the series of percentages LibVLC sends
        // while its buffer fills.
        send(Event.Buffering, 100);
        for (IMedia.Track track : content.tracks) {
            send(Event.ESAdded, track.type);
        }
        if (audioTrack != -1) {
            send(Event.ESSelected, IMedia.Track.Type.Audio);
        }
        if (videoEnabled && hasVideo(content)) {
            send(Event.ESSelected, IMedia.Track.Type.Video);
        }
        if (content.length > 0) {
            send(Event.LengthChanged, content.length);
        }
        send(Event.SeekableChanged, content.length > 0 ? 1 : 0);
        send(Event.PausableChanged, 1);
        resume();
        startVideoOutput();
    }

    /** Whether the input can read uri: a file that exists, an http(s) address that answers 2xx. */
    private static boolean opens(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            // Any scheme other than file and http(s) counts as readable here, unlike LibVLC, where
            // opening fails when no access module handles the scheme.
            return true;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try {
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void resume() {
        state = PLAYING;
        resumedAt = SystemClock.elapsedRealtime();
        send(Event.Playing, 0);
        removeFromMain(tick);
        postToMain(tick);
    }

    public synchronized void pause() {
        if (state == PLAYING) {
            position = getTime();
            halt(PAUSED);
            send(Event.Paused, 0);
        }
    }

    public synchronized void stop() {
        if (state != IDLE && state != STOPPED) {
            halt(STOPPED);
            position = 0;
            send(Event.Stopped, 0);
        }
    }

    private void halt(int newState) {
        state = newState;
        removeFromMain(tick);
    }

    public synchronized boolean isPlaying() {
        return state == PLAYING;
    }

    /** Moves the clock of a playing or paused input; the real player then reports the new time. */
    public synchronized void setTime(long time) {
        if (state == PLAYING || state == PAUSED) {
            long length = media.content().length;
            position = Math.max(0, length > 0 ? Math.min(time, length) : time);
            resumedAt = SystemClock.elapsedRealtime();
            send(Event.TimeChanged, position);
        }
    }

    /** Time in ms, or -1 without an input. */
    public synchronized long getTime() {
        switch (state) {
            case PLAYING:
                long time = position + SystemClock.elapsedRealtime() - resumedAt;
                long length = media.content().length;
                return length > 0 ? Math.min(time, length) : time;
            case PAUSED:
            case ENDED:
                return position;
            default:
                return -1;
        }
    }

    private synchronized void tick() {
        if (state != PLAYING) {
            return;
        }
        long time = getTime();
        long length = media.content().length;
        send(Event.TimeChanged, time);
        if (length > 0 && time >= length) {
            position = length;
            halt(ENDED);
            send(Event.EndReached, 0);
        } else {
            postToMainDelayed(tick, TICK_MS);
        }
    }

    public synchronized TrackDescription[] getAudioTracks() {
        return describe(IMedia.Track.Type.Audio);
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    public synchronized boolean setAudioTrack(int index) {
        if (!isTrack(IMedia.Track.Type.Audio, index)) {
            return false;
        }
        if (index != audioTrack) {
            audioTrack = index;
            send(Event.ESSelected, IMedia.Track.Type.Audio);
        }
        return true;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return describe(IMedia.Track.Type.Text);
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized boolean setSpuTrack(int index) {
        if (!isTrack(IMedia.Track.Type.Text, index)) {
            return false;
        }
        if (index != spuTrack) {
            spuTrack = index;
            send(Event.ESSelected, IMedia.Track.Type.Text);
        }
        return true;
    }

    /** Called by the player itself when the video surfaces come and go, as in the real one. */
    public void setVideoTrackEnabled(boolean enabled) {
        synchronized (this) {
            if (videoEnabled == enabled) {
                return;
            }
            videoEnabled = enabled;
            if (!enabled || state != PLAYING && state != PAUSED) {
                return;
            }
            send(Event.ESSelected, IMedia.Track.Type.Video);
        }
        startVideoOutput();
    }

    public synchronized int getVolume() {
        return volume;
    }

    /**
     * Stores any value without checking it and always returns 0, whereas LibVLC returns -1 when
     * the engine can't apply the volume.
     */
    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /**
     * Only stores the value here; in LibVLC it sets the aspect ratio of the video output.
     */
    public synchronized void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    /**
     * Only stored here as well; LibVLC scales the displayed video by this factor, with 0 meaning
     * fit to the window.
     */
    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Always accepts the item here; LibVLC returns false when the engine rejects the renderer.
     */
    public synchronized boolean setRenderer(RendererItem item) {
        renderer = item;
        return true;
    }

    @Override
    protected synchronized void onReleased() {
        halt(IDLE);
        listener = null;
        if (media != null) {
            media.release();
            media = null;
        }
    }

    private TrackDescription[] describe(int type) {
        if (media == null || state == IDLE || state == STOPPED) {
            return null;
        }
        List<TrackDescription> list = new ArrayList<>();
        list.add(new TrackDescription(-1, "Disable"));
        for (IMedia.Track track : media.content().tracks) {
            if (track.type == type) {
                list.add(new TrackDescription(track.id, "Track " + list.size()
                        + (track.language != null ? " - [" + track.language + "]" : "")));
            }
        }
        return list.size() > 1 ? list.toArray(new TrackDescription[0]) : null;
    }

    private boolean isTrack(int type, int id) {
        if (id == -1) {
            return media != null;
        }
        TrackDescription[] tracks = describe(type);
        if (tracks != null) {
            for (TrackDescription track : tracks) {
                if (track.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int firstTrack(Media.Content content, int type) {
        for (IMedia.Track track : content.tracks) {
            if (track.type == type) {
                return track.id;
            }
        }
        return -1;
    }

    private static boolean hasVideo(Media.Content content) {
        return firstTrack(content, IMedia.Track.Type.Video) != -1;
    }

    /** With views attached and video on, the output starts and reports its size (Vout event and layout). */
    private void startVideoOutput() {
        IMedia.VideoTrack video;
        synchronized (this) {
            if (!vout.attached || !videoEnabled || media == null || state != PLAYING && state != PAUSED) {
                return;
            }
            video = null;
            for (IMedia.Track track : media.content().tracks) {
                if (track.type == IMedia.Track.Type.Video) {
                    video = (IMedia.VideoTrack) track;
                }
            }
            if (video == null) {
                return;
            }
            send(Event.Vout, 1);
        }
        final IMedia.VideoTrack size = video;
        postToMain(() -> {
            IVLCVout.OnNewVideoLayoutListener layoutListener = vout.layoutListener;
            if (layoutListener != null && vout.attached) {
                layoutListener.onNewVideoLayout(vout, size.width, size.height, size.width, size.height,
                        size.sarNum, size.sarDen);
            }
        });
    }

    private void send(int type, long arg) {
        final Event event = new Event(type, arg);
        postToMain(() -> {
            EventListener l = listener;
            if (l != null) {
                l.onEvent(event);
            }
        });
    }

    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView videoView;
        volatile boolean attached;
        volatile OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        /**
         * Empty here; LibVLC's output keeps this view and draws subtitles into it.
         */
        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            if (attached || videoView == null) {
                throw new IllegalStateException("already attached or video view not configured");
            }
            attached = true;
            layoutListener = onNewVideoLayoutListener;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
            boolean enable;
            synchronized (MediaPlayer.this) {
                enable = state == PLAYING || state == PAUSED;
            }
            if (enable) {
                if (videoEnabled) {
                    startVideoOutput();
                } else {
                    setVideoTrackEnabled(true);
                }
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            layoutListener = null;
            videoView = null;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
            if (isPlaying()) {
                setVideoTrackEnabled(false);
                send(Event.Vout, 0);
            }
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Empty here; LibVLC passes the size on to its native video window.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
