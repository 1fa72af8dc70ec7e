/*
 * Plays the current source on a cast device in place of a local engine, as a PlaybackController.
 * initialize creates a CastPlaybackController for status events and binds a SessionCallback on the
 * main thread. That callback keeps mediaClient and the CastProgress position source in step with
 * the cast session. Play, pause, seek, start and stop become small Runnable actions passed through
 * onMainThread, and each acts only if a mediaClient is attached. release tears down the status
 * controller, posts DetachSessionAction to the activity if a session was bound, and then releases
 * the base.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.ChromecastSessionCallback;
import ru.bellevio.android.iptv.common.player.EmptyRunnable;
import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.util.async.Promise;

/**
 * Drives playback on a cast session. Commands run on the main thread, as the Cast SDK requires,
 * and act on mediaClient, which is null outside a session.
 */
public class CastPlayer extends PlaybackController {

    public static final int DEFAULT_FLAGS = 0;

    private final ChromecastService.SessionListener serviceCallbacks;

    /**
     * Fed by the media client every 500 ms while a session is bound, and reset at each start, stop
     * and unbind.
     */
    private final CastProgress progress = new CastProgress();
    /**
     * Created in initialize; until then getState reports IDLE.
     */
    private CastPlaybackController castController;
    protected RemoteMediaClient mediaClient;
    /**
     * Set by bindSession. While it is null, release skips the detach step.
     */
    private SessionCallback sessionCallback;

    public CastPlayer(PlaybackService playbackService,
                      ChromecastService.SessionListener callbacks) {
        super(playbackService);
        this.serviceCallbacks = callbacks;
    }

    /**
     * Cast calls belong on the main thread: there they run at once, so a stop is done before the
     * caller moves on; from other threads they are posted to it.
     */
    private void onMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            scheduler.runOnMain(action);
        }
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void initialize() {
        castController = new CastPlaybackController(playbackService, getPlaybackContext());
        onMainThread(new BindSessionAction(this));
    }

    @Override
    public void release() {
        CastPlaybackController castController = this.castController;
        if (castController != null) {
            castController.release();
        }

        if (sessionCallback != null) {
            runOnActivity(new DetachSessionAction(this));
        }
        super.release();
    }

    @Override
    protected void seekInPlayer(long time) {
        onMainThread(new SeekAction(this, time));
    }

    @Override
    protected Promise selectAudioTrack(int i, int position) {
        // Track switching is not supported: the promise completes at once with false.
        return scheduler.completed(false);
    }

    @Override
    protected Promise selectSubtitleTrack(int i, int position) {
        return scheduler.completed(false);
    }

    @Override
    public void setAspectRatio(StreamSettings.AspectRatio param) {}

    @Override
    public void setVideoParams(VideoParams param) {}

    @Override
    public void setScale(float speed) {}

    @Override
    public boolean adjustVolume(float percent) {
        return false;
    }

    @Override
    public void play() {
        onMainThread(new ResumeMediaAction(this));
    }

    @Override
    public void pause() {
        onMainThread(new PauseMediaAction(this));
    }

    @Override
    protected void togglePlayer() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void volumeDown() {
        // adjustVolume returns false here without acting, so the volume keys do not change the
        // cast device's volume.
        adjustVolume(-0.01f);
    }

    @Override
    public void volumeUp() {
        adjustVolume(0.01f);
    }

    @Override
    protected void startEngine(PlayerStartParams startParams) {
        // Clearing progress first keeps the old stream's position from showing until the new media
        // reports progress.
        progress.reset();
        onMainThread(new StartPlaybackAction(this, startParams));
    }

    @Override
    protected void stopThen(@NonNull Runnable r) {
        // Stop also clears progress. r runs after the stop result arrives, or at once if no media
        // client is attached (see StopPlaybackAction).
        progress.reset();
        onMainThread(new StopPlaybackAction(this, r));
    }

    @Override
    protected void stopPlayer() {
        stopThen(EmptyRunnable.INSTANCE);
    }

    @Override
    public Promise pendingPromise() {
        // No track data exists for cast, so a new TrackSelection is returned at once.
        return scheduler.completed(new TrackSelection());
    }

    protected PlayerEventListener getPlaybackContext() {
        return eventDispatcher();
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

    /**
     * Hands the current source, the start parameters and the service callbacks to
     * ChromecastService.startCast. It then asks the activity to open the video screen through
     * OpenVideoConsumer.
     */
    public void loadMedia(PlayerStartParams startParams) {
        ChromecastService chromecastService = (ChromecastService.getInstance(context));
        chromecastService.startCast(context,
                playbackService.getCurrentSource(),
                startParams,
                serviceCallbacks,
                eventDispatcher());

        runOnActivity(OpenVideoConsumer.INSTANCE);
    }

    /**
     * initialize posts this to the main thread through BindSessionAction. The sessionCallback
     * stored here is what release later uses to detach.
     */
    public void bindSession() {
        sessionCallback = new SessionCallback();
        ChromecastService.getInstance(context).addListener(sessionCallback, true);
    }

    public void detachSession() {
        // Needs a prior bindSession; release posts this only when sessionCallback is set.
        sessionCallback.detach();
    }

    /**
     * Hook for subclasses, empty here. SessionCallback calls it on every media status update and
     * once on binding.
     */
    protected void onSessionEnded() {}

    @Override
    protected PlaybackPosition currentPosition() {
        return progress;
    }

    @Override
    public Promise getCurrentStatus() {
        return scheduler.completed(new TrackSelection());
    }

    @NonNull
    @Override
    public PlaybackState getState() {
        // Defaults to IDLE when there is no controller, for the initial -1 state, for idle, and
        // for any state not listed below.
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
    protected boolean isSeekAllowed(SeekState seekState) {
        // Seeking is refused when position equals duration. Both are -1 after reset, and 60000 of
        // 60000 is refused too, while 30000 of 60000 is allowed.
        return seekState.getPosition() != seekState.getDuration();
    }

    private class SessionCallback extends ChromecastSessionCallback {

        private final RemoteMediaClient.Callback mediaListener = new RemoteMediaClient.Callback() {

            @Override
            public void onStatusUpdated() {
                // Every status update of the bound client calls the player's onSessionEnded hook.
                CastPlayer.this.onSessionEnded();
            }
        };

        private void unbindMedia() {
            // Does nothing without a client, so progress is reset only when a client was bound.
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
                    // Fires the hook once on binding, without waiting for the first status update.
                    mediaListener.onStatusUpdated();
                }
            }

        }

        @Override
        protected void onSessionEnded() {
            unbindMedia();
            // Cleared after unbinding, so play, pause, seek and stop actions do nothing until a
            // new session starts.
            mediaClient = null;
        }

        public void detach() {
            // Unlike onSessionEnded, this leaves mediaClient set.
            ChromecastService.getInstance(context).removeListener(this);
            unbindMedia();
        }
    }
}
