package ru.bellevio.android.iptv.common.chromecast.actions;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.ChromecastSessionCallback;
import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.util.async.Promise;

/**
 * Drives playback on a cast session. Commands are queued on promise and act on mediaClient, which
 * is null outside a session.
 */
public class CastPlayer extends PlaybackController {

    public static final int DEFAULT_FLAGS = 0;

    private final ChromecastService.SessionListener serviceCallbacks;

    private final CastProgress progress = new CastProgress();
    private CastPlaybackController castController;
    /**
     * Set and cleared only by SessionCallback. Actions read it directly and skip their call while
     * it is null.
     */
    protected RemoteMediaClient mediaClient;
    private SessionCallback sessionCallback;

    public CastPlayer(PlaybackService playbackService,
                      ChromecastService.SessionListener callbacks) {
        super(playbackService);
        this.serviceCallbacks = callbacks;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void initController() {
        castController = new CastPlaybackController(playbackService, getPlaybackContext());
        promise.execute(new BindSessionAction(this));
    }

    @Override
    public void releaseController() {
        CastPlaybackController castController = this.castController;
        if (castController != null) {
            castController.release();
        }

        // sessionCallback stays null if bindSession never ran, and detachSession would then throw.
        if (sessionCallback != null) {
            runOnActivity(new DetachSessionAction(this));
        }
        promise.cancel();
    }

    @Override
    protected void seekTo(long time) {
        promise.execute(new SeekAction(this, time));
    }

    @Override
    protected Promise canSkipPrevious(int i, int position) {
        // Skipping is never offered while casting.
        return promise.resolve(false);
    }

    @Override
    protected Promise canSkipNext(int i, int position) {
        return promise.resolve(false);
    }

    @Override
    public void setEventListener(StreamSettings.AspectRatio param) {}

    @Override
    public void setAspectRatio(VideoParams param) {}

    @Override
    public void setPlaybackSpeed(float speed) {}

    @Override
    public boolean adjustVolume(float percent) {
        return false;
    }

    @Override
    protected void play() {
        promise.execute(new ResumeMediaAction(this));
    }

    @Override
    protected void pause() {
        promise.execute(new PauseMediaAction(this));
    }

    @Override
    public void volumeDown() {
        adjustVolume(-0.01f);
    }

    @Override
    public void volumeUp() {
        adjustVolume(0.01f);
    }

    @Override
    public void start(PlayerStartParams startParams) {
        // Cleared before loading so position and duration from the previous item are not reported.
        progress.reset();
        promise.execute(new StartPlaybackAction(this, startParams));
    }

    @Override
    public void stop(@NonNull Runnable r) {
        progress.reset();
        promise.execute(new StopPlaybackAction(this, r));
    }

    @Override
    public Promise getStatus() {
        return promise.resolve(new TrackSelection());
    }

    protected PlayerEventListener getPlaybackContext() {
        return getEventSink();
    }

    /**
     * @return true if a media client is attached.
     */
    protected final boolean hasMediaClient() {
        return mediaClient != null;
    }

    @Override
    public StreamSettings.DecoderMode getPlayerType() {
        return StreamSettings.DecoderMode.HARDWARE;
    }

    public void loadMedia(PlayerStartParams startParams) {
        ChromecastService chromecastService = (ChromecastService.getInstance(context));
        chromecastService.startCast(context,
                playbackService.getCurrentSource(),
                startParams,
                serviceCallbacks,
                getEventSink());

        // After the source is handed to the cast service, the video activity is opened with
        // hardware decoding.
        withActivity(OpenVideoConsumer.INSTANCE);
    }

    public void bindSession() {
        sessionCallback = new SessionCallback();
        ChromecastService.getInstance(context).addListener(sessionCallback, true);
    }

    public void detachSession() {
        sessionCallback.detach();
    }

    protected void onSessionEnded() {}

    @Override
    protected PlaybackPosition getProgressTracker() {
        return progress;
    }

    @Override
    public Promise getCurrentStatus() {
        return promise.resolve(new TrackSelection());
    }

    @NonNull
    @Override
    public PlaybackState getPlayerState() {
        // With no controller yet, or for any unlisted state including -1 and IDLE, this reports
        // IDLE.
        PlaybackState out = PlaybackState.IDLE;
        CastPlaybackController castController = this.castController;
        if (castController == null) {
            return out;
        }

        switch (castController.getState()) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                out = PlaybackState.PLAYING;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                out = PlaybackState.PAUSED;
                break;
            case MediaStatus.PLAYER_STATE_LOADING:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                out = PlaybackState.LOADING;
                break;
        }
        return out;
    }

    @Override
    protected boolean isFinished(SeekState seekState) {
        return seekState.getPosition() == seekState.getDuration();
    }

    private class SessionCallback extends ChromecastSessionCallback {

        private final RemoteMediaClient.Callback mediaListener = new RemoteMediaClient.Callback() {

            @Override
            public void onStatusUpdated() {
                // Every status update calls the onSessionEnded hook, which is empty in CastPlayer
                // itself.
                CastPlayer.this.onSessionEnded();
            }
        };

        private void unbindMedia() {
            if (mediaClient != null) {
                mediaClient.unregisterCallback(mediaListener);
                mediaClient.removeProgressListener(progress);
                progress.reset();
            }
        }

        @Override
        protected void onSessionStarted(Session session) {
            if (session instanceof CastSession) {
                mediaClient = ((CastSession) session).getRemoteMediaClient();
                if (mediaClient != null) {
                    mediaClient.registerCallback(mediaListener);
                    // Paired with removeProgressListener in unbindMedia, which also resets progress.
                    mediaClient.addProgressListener(progress, 500L);
                    // Called once right away, since the client may already hold a status.
                    mediaListener.onStatusUpdated();
                }
            }

        }

        @Override
        protected void onSessionEnded() {
            unbindMedia();
            // Cleared after unbinding so queued actions skip their calls.
            mediaClient = null;
        }

        /**
         * Unlike onSessionEnded, this leaves mediaClient set.
         */
        public void detach() {
            ChromecastService.getInstance(context).removeListener(this);
            unbindMedia();
        }
    }
}
