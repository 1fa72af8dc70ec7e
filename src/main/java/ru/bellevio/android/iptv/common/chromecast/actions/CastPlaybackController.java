/*
 * Turns Cast media status updates into the app's player events. On creation it asks the playback
 * service's activity to run connect, which starts listening for cast sessions. When a session
 * starts, the session's media client gets a status callback and an immediate status reading. Each
 * reading is mapped from the Cast player state to events sent through an EventDispatcher and
 * stored in state, which CastPlayer reads through getState. release posts disconnect to the
 * activity the same way, dropping both the media callback and the session listener.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.ChromecastSessionCallback;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;

public class CastPlaybackController {
    
    @Nullable
    private RemoteMediaClient mediaClient;

    private final EventDispatcher eventSink;
    private final PlaybackService playbackService;
    
    private final ChromecastService chromecastService;

    /**
     * Last Cast player state seen; -1 means no status has been read yet, which lets the first idle
     * reading pass without sending any events.
     */
    private int state = -1;

    CastPlaybackController(PlaybackService playbackService, PlayerEventListener eventSink) {
        this.chromecastService = ChromecastService.getInstance(playbackService);
        this.playbackService = playbackService;
        this.eventSink = new EventDispatcher(eventSink);

        playbackService.runOnActivity(new StartListeningAction(this));
    }

    public void release() {
        playbackService.runOnActivity(new StopListeningAction(this));
    }

    public int getState() {
        return state;
    }

    public void disconnect() {
        // mediaClient keeps its value here; only onSessionEnded clears it.
        RemoteMediaClient mc = mediaClient;
        if (mc != null) {
            mc.unregisterCallback(mediaListener);
        }
        chromecastService.removeListener(castListener);
    }

    public void connect() {
        chromecastService.addListener(castListener, true);
    }

    private final SessionManagerListener<Session> castListener = new ChromecastSessionCallback() {
        @Override
        protected void onSessionStarted(Session session) {
            if (session instanceof CastSession) {
                mediaClient = ((CastSession) session).getRemoteMediaClient();
                if (mediaClient != null) {
                    mediaClient.registerCallback(mediaListener);
                    // Reads the current status at once instead of waiting for the first update, so
                    // state is correct right after binding.
                    mediaListener.onStatusUpdated();
                }
            }

        }

        @Override
        protected void onSessionEnded() {
            if (mediaClient != null) {
                mediaClient.unregisterCallback(mediaListener);
                mediaClient = null;
            }
        }
    };

    private final RemoteMediaClient.Callback mediaListener = new RemoteMediaClient.Callback() {
        // True until the first PLAYING reading after creation or after any idle reading, so
        // VisualStarted is sent once per playback start.
        private boolean visualStartPending = true;

        @Override
        public void onStatusUpdated() {
            int state;

            RemoteMediaClient mc = mediaClient;
            MediaStatus status;

            if (mc != null && (status = mc.getMediaStatus()) != null) {
                state = status.getPlayerState();
            } else {
                // No client, or a client with no status, counts as idle.
                state = MediaStatus.PLAYER_STATE_IDLE;
            }
            
            int lastState = CastPlaybackController.this.state;
            CastPlaybackController.this.state = state;

            switch (state) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    // Attach, seekable and length events go out only on entering PLAYING. For
                    // example, two PLAYING readings in a row send them once, while Playing and
                    // VisualPlaying go out on both.
                    if (lastState != MediaStatus.PLAYER_STATE_PLAYING) {
                        eventSink.dispatch(PlayerEvent.AudioOutputAttached);
                        eventSink.dispatch(PlayerEvent.SubtitleOutputAttached);
                        eventSink.dispatch(PlayerEvent.SeekableChanged);
                        eventSink.dispatch(PlayerEvent.LengthChanged);
                    }

                    eventSink.dispatch(PlayerEvent.Playing);

                    if (visualStartPending) {
                        visualStartPending = false;
                        eventSink.dispatch(PlayerEvent.VisualStarted);
                    }
                    eventSink.dispatch(PlayerEvent.VisualPlaying);
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    eventSink.dispatch(PlayerEvent.Paused);
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    visualStartPending = true;

                    // The first reading ever is idle, so nothing was playing before and no Stopped
                    // is sent.
                    if (lastState == -1) {
                        break;
                    }

                    if (mc != null) {
                        // Idle reason 1 also sends EndReached and reason 4 also sends Error. Any
                        // other reason sends only Stopped.
                        switch (mc.getIdleReason()) {
                            case 1:
                                eventSink.dispatch(PlayerEvent.EndReached);
                                break;

                            case 4:
                                eventSink.dispatch(PlayerEvent.Error);
                                break;
                        }
                    }

                    eventSink.dispatch(PlayerEvent.Stopped);
                    break;
                // Loading and buffering both map to a single Buffering event.
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING:
                    eventSink.dispatch(PlayerEvent.Buffering);
                    break;
            }
        }
    };
}
