/*
 * Turns LibVLC MediaPlayer events into PlayerEvents sent through an EventDispatcher built on the
 * given listener. handleEvent first updates its flags, the PlaybackTimeTracker and the
 * VoutLayoutController for the event type, and may dispatch derived events. It then dispatches the
 * direct PlayerEvent that eventMap gives for the type. Opening arms VisualStarted, Playing or a
 * selected audio stream arms VisualPlaying, and the next TimeChanged fires them once the remote
 * media client is absent or playing. setPaused and setMediaChanged decide how the next Stopped and
 * MediaChanged are reported.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.MachineState;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;

class PlayerEventHandler implements MediaPlayer.EventListener {

    /**
     * Types listed here are dispatched after the switch, e.g. Playing sets awaitingVisual and then
     * dispatches PlayerEvent.Playing.
     */
    private static final SparseArray eventMap;
    private final Context context;
    private final EventDispatcher dispatcher;
    private final VoutLayoutController layoutController;
    private final PlaybackTimeTracker timeTracker;
    /**
     * Holds the current MediaPlayer and is read at each TimeChanged, whose time comes from getTime
     * rather than the event. The tracker update is skipped while it is empty.
     */
    private final AtomicReference playerRef;
    /**
     * Set by Opening and cleared when VisualStarted goes out, so that event fires once per opened
     * media.
     */
    private boolean awaitingVisualStart;
    /**
     * Set by Playing or an audio ESSelected and cleared only when visual events go out, so a
     * blocked TimeChanged leaves it for the next one.
     */
    private boolean awaitingVisual;
    private boolean buffering;
    private boolean paused;
    private boolean mediaChanged;

    static {
        // Fills EventNameLogger's static name table when this class is initialized.
        new EventNameLogger();
        eventMap = new SparseArray();
        eventMap.put(MediaPlayer.Event.EncounteredError, PlayerEvent.Error);
        eventMap.put(MediaPlayer.Event.Opening, PlayerEvent.Opening);
        eventMap.put(MediaPlayer.Event.Buffering, PlayerEvent.Buffering);
        eventMap.put(MediaPlayer.Event.Playing, PlayerEvent.Playing);
        eventMap.put(MediaPlayer.Event.Paused, PlayerEvent.Paused);
        eventMap.put(MediaPlayer.Event.SeekableChanged, PlayerEvent.SeekableChanged);
        eventMap.put(MediaPlayer.Event.LengthChanged, PlayerEvent.LengthChanged);
    }

    PlayerEventHandler(Context context, VoutLayoutController videoLayoutController, PlayerEventListener playerEventListener, PlaybackTimeTracker playbackTimeTracker, AtomicReference atomicReference) {
        this.context = context;
        this.layoutController = videoLayoutController;
        this.timeTracker = playbackTimeTracker;
        this.playerRef = atomicReference;
        this.dispatcher = new EventDispatcher(playerEventListener);
    }

    /**
     * Setting true also moves the dispatcher state to Paused. While the flag holds, Stopped is
     * reported as Paused; Opening clears it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            this.dispatcher.setState(PlayerEvent.Paused);
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setMediaChanged(boolean changed) {
        this.mediaChanged = changed;
    }

    public void handleEvent(MediaPlayer.Event event) {
        PlayerEvent playerEvent = PlayerEvent.Stopped;
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                // Outside Loading, a synthetic Opening is handled first; it resets the flags and
                // dispatches PlayerEvent.Opening through eventMap before any MediaChanged.
                if (this.dispatcher.getState() != MachineState.Loading) {
                    handleEvent(new MediaPlayer.Event(MediaPlayer.Event.Opening){});
                }
                // MediaChanged goes out only once after setMediaChanged(true), because the flag
                // clears itself.
                if (this.mediaChanged) {
                    this.mediaChanged = false;
                    this.dispatcher.dispatch(PlayerEvent.MediaChanged);
                    break;
                }
                break;
            case MediaPlayer.Event.Opening:
                this.buffering = false;
                this.awaitingVisualStart = true;
                this.paused = false;
                break;
            case MediaPlayer.Event.Buffering:
                this.buffering = true;
                break;
            case MediaPlayer.Event.Playing:
                this.awaitingVisual = true;
                break;
            case MediaPlayer.Event.Stopped:
                if (!this.paused) {
                    this.dispatcher.dispatch(playerEvent);
                    break;
                } else {
                    this.dispatcher.dispatch(PlayerEvent.Paused);
                    break;
                }
            case MediaPlayer.Event.EndReached:
                // Checked before onEndReached pins lastTime, which would otherwise make isAtEnd
                // true whenever the duration is known. An end outside Showing that falls short of
                // the length dispatches Error before EndReached and Stopped.
                if (this.dispatcher.getState() != MachineState.Showing && !this.timeTracker.isAtEnd()) {
                    this.dispatcher.dispatch(PlayerEvent.Error);
                }
                this.dispatcher.dispatch(PlayerEvent.EndReached);
                this.dispatcher.dispatch(playerEvent);
                this.timeTracker.onEndReached();
                break;
            case MediaPlayer.Event.TimeChanged:
                this.layoutController.refreshLayout();
                MediaPlayer mediaPlayer = (MediaPlayer)this.playerRef.get();
                if (mediaPlayer != null) {
                    this.timeTracker.onTimeChanged(mediaPlayer.getTime());
                }
                // Playing is re-sent only for buffering with no pending visual event, such as a
                // resume after Buffering; buffering is cleared either way.
                if (this.buffering || this.awaitingVisual) {
                    this.buffering = false;
                    if (!this.awaitingVisual) {
                        this.dispatcher.dispatch(PlayerEvent.Playing);
                    }
                    RemoteMediaClient castClient = ChromecastService.getInstance(this.context).getRemoteMediaClient();
                    boolean visualAllowed = false;
                    // Visual events wait while a remote media client exists and it is not
                    // playing.
                    if (castClient == null || castClient.isPlaying()) {
                        visualAllowed = true;
                    }
                    if (visualAllowed) {
                        this.awaitingVisual = false;
                        // VisualStarted precedes VisualPlaying and goes out only on the first
                        // allowed update after Opening.
                        if (this.awaitingVisualStart) {
                            this.awaitingVisualStart = false;
                            this.dispatcher.dispatch(PlayerEvent.VisualStarted);
                        }
                        this.dispatcher.dispatch(PlayerEvent.VisualPlaying);
                        break;
                    }
                }
                break;
            case MediaPlayer.Event.LengthChanged:
                // LengthChanged is still dispatched through eventMap after the switch.
                this.timeTracker.setLength(event.getLengthChanged());
                break;
            case MediaPlayer.Event.Vout:
                if (event.getVoutCount() != 0) break;
                break;
            case MediaPlayer.Event.ESAdded:
                // Type 0 is audio and 2 is text, as in EventNameLogger; other added streams
                // dispatch nothing here.
                switch (event.getEsChangedType()) {
                    case 0:
                        this.dispatcher.dispatch(PlayerEvent.AudioOutputAttached);
                        break;
                    case 2:
                        this.dispatcher.dispatch(PlayerEvent.SubtitleOutputAttached);
                        break;
                }
                break;
            case MediaPlayer.Event.ESSelected:
                // A selected audio stream re-arms awaitingVisual so the next TimeChanged sends
                // VisualPlaying. A selected video stream dispatches VideoOutputSelected.
                switch (event.getEsChangedType()) {
                    case 0:
                        this.awaitingVisual = true;
                        break;
                    case 1:
                        this.dispatcher.dispatch(PlayerEvent.VideoOutputSelected);
                        break;
                }
                break;
            default: {
                break;
            }
        }
        PlayerEvent mappedEvent = (PlayerEvent) eventMap.get(event.type);
        if (mappedEvent != null) {
            this.dispatcher.dispatch(mappedEvent);
        }
    }

    /**
     * The cast to MediaPlayer.Event throws ClassCastException for any other event class.
     */
    @Override
    public void onEvent(AbstractVLCEvent abstractVLCEvent) {
        handleEvent((MediaPlayer.Event)abstractVLCEvent);
    }
}
