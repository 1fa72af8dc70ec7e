/*
 * Abstract base for playback engines that keeps the engine-independent parts of playback: an event
 * delegate with listeners, a messenger and scheduler bound to the playback looper, and the pending
 * seek. Seeking goes in two stages. rewind, fastForward and startSeek record a SeekState and post
 * a START_SEEK command 500 later, so repeated presses collapse into one target. seekTo then
 * restarts a catch-up source, resets the source of a stopped engine or seeks the running engine,
 * and cancelSeek clears the pending state. Subclasses supply the engine operations, state and
 * position through the abstract methods.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.control.MessageSink;
import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.control.PlayerCommand;
import ru.bellevio.android.iptv.common.player.control.PlayerMessenger;
import ru.bellevio.android.iptv.common.player.control.PositionHelper;
import ru.bellevio.android.iptv.common.player.control.SeekStepper;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.Scheduler;

@SuppressWarnings("WeakerAccess")
public abstract class PlaybackController {

    public static final int FLAGS_NONE = 0;
    public static final int DEFAULT_INDEX = 0;

    public final Context context;
    protected final PlaybackService playbackService;

    /**
     * Listeners hear PlayerEvents through this delegate; the constructor adds PlayerEventHandler,
     * which watches events for the pending seek.
     */
    private final PlaybackDelegate delegate;

    /**
     * Commands such as START_SEEK are posted here by key, so a later cancel by the same key drops
     * a queued one.
     */
    protected final PlayerMessenger messenger =
            new PlayerMessenger(this, PlaybackService.getPlaybackLooper());
    /**
     * Non-null from startSeek until cancelSeek or a new startSeek clears it; while set,
     * getPlaybackPosition reports its target instead of the engine's position.
     */
    private final AtomicReference<SeekState> pendingSeek = new AtomicReference<>();
    /**
     * rewind and fastForward take their step sizes from nextStep, startSeek feeds each target to
     * recordSeek, and cancelSeek resets the stepper.
     */
    private final SeekStepper seekStepper = new SeekStepper(new int[]{10000, 10, 30000, 20, 60000});
    /**
     * Shut down in release along with the messenger's cancelable commands.
     */
    protected final Scheduler scheduler = Scheduler.createForLooper(PlaybackService.getPlaybackLooper());
    /**
     * Fetched on first use by getAudioManager and cached for later calls.
     */
    private AudioManager audioManager;

    protected PlaybackController(PlaybackService playbackService) {
        this.playbackService = playbackService;
        // The service itself serves as the Context for system services and ChromecastService
        // lookups.
        context = playbackService;
        delegate = new PlaybackDelegate(playbackService);
        delegate.addListener(new PlayerEventHandler());
    }

    /**
     * Reads the shared PlaybackManager's current-program value; returns null when no value is set.
     * A non-null value must be a ChannelCurrentProgram, or the cast throws.
     */
    private ProgramInfo currentProgramInfo() {
        ChannelCurrentProgram program = (ChannelCurrentProgram) PlaybackManager.getInstance()
                .getCurrentProgram().getValue();
        ProgramInfo programInfo = null;
        if (program != null) {
            programInfo = program.getCurrentProgram().getProgramInfo();
        }
        return programInfo;
    }

    public boolean canSwitchSource() {
        return true;
    }

    /**
     * Applies a seek taken from startSeek. The target is first shifted by computePosition when the
     * programme has changed since the request. A catch-up seek starts a fresh catch-up source and
     * passes cancelSeek as the callback to startSource, so the pending state is not cleared here.
     * Every other seek clears it at the end.
     */
    public void seekTo(SeekState seekState, long timeMillis,
                          PlaybackController controller) {
        long position = seekState.computePosition(currentProgramInfo());
        if (seekState.isCatchup()) {
            CatchupOptions catchupOptions = seekState.item.getChannel().getCatchupOptions();
            // The new catch-up channel starts at the catch-up options' position time plus the
            // computed offset, with the request time as its start time.
            Channel catchupChannel = ChannelCurrentProgram.createCatchupState(
                    catchupOptions.getPositionTime() + position, seekState.startTime,
                    catchupOptions.getProgram(), seekState.item.getChannel(), catchupOptions);
            // The stream URL differs by whether a Chromecast session is connected, so the
            // connection is checked at seek time.
            boolean isChromecast = ChromecastService.getInstance(context).isConnected();
            PlaybackItem item = new PlaybackItem(Uri.parse(catchupChannel.getUrl(isChromecast)), catchupChannel);
            playbackService.startSource(
                    item, false, this::cancelSeek);
        } else {
            // An idle engine cannot seek, so the item is set as the source again with the target
            // as its start position.
            if (isStopped()) {
                if (seekState.item.getChannel().getCatchupOptions() != null) {
                    // A channel still carrying catch-up options is copied without them and given a
                    // fresh URL before the start position is set.
                    Channel channel = seekState.item.getChannel().withCatchupOptions(null);
                    boolean chromecast = ChromecastService.getInstance(context).isConnected();
                    PlaybackItem item = new PlaybackItem(Uri.parse(channel.getUrl(chromecast)), channel);
                    item.setStartPosition(position);
                    delegate.setSource(item);
                } else {
                    seekState.item.setStartPosition(position);
                    delegate.setSource(seekState.item);
                }
            } else {
                // A running engine keeps its source: start params are saved and only the engine's
                // position moves.
                playbackService.updateStartParams();
                seekInPlayer(position);
            }

            cancelSeek();
        }
    }

    /**
     * Lifecycle and host hooks from here to reset do nothing in this class; subclasses override
     * the ones they use.
     */
    public void onExit() {
    }

    public void startBackground() {
    }

    public void onHostPause(boolean finishing, boolean inPip) {
    }

    public void onPause() {
    }

    public void onHostStop(boolean finishing, boolean inPip) {
    }

    public void attachHost(PlayerHost host) {
    }

    public void detachHost() {
    }

    public void initialize() {

    }

    /**
     * Queued cancelable commands are dropped before the scheduler stops and the delegate is
     * released.
     */
    public void release() {
        messenger.cancelAllCancelable();
        scheduler.shutdown();
        delegate.release();
    }

    public void reset() {
    }

    /** The screen came back on while the host is in picture-in-picture. */
    public void onScreenOn() {
    }

    /** Takes over the playback already running on the cast receiver. */
    public void attachToRemote() {
    }

    /** Stops the engine; the caller has already saved params for the restart. */
    public void stopWithParams(PlayerStartParams params) {
        // The params are not read in this base version; it only stops the engine.
        stopPlayer();
    }

    /** Starts the current source again, e.g. when the network is back after an error. */
    public void reconnect() {
        start(playbackService.getStartParams());
    }

    /**
     * Saving the start params first lets togglePlayback or reconnect restart the same source
     * later.
     */
    public void stop() {
        playbackService.updateStartParams();
        stopPlayer();
    }

    protected abstract void stopPlayer();

    /**
     * IDLE restarts from the saved start params, LOADING ignores the toggle, and PAUSED or PLAYING
     * go to the engine's togglePlayer.
     */
    public final void togglePlayback() {
        PlaybackState state = getState();
        if (state == PlaybackState.IDLE)
            start(playbackService.getStartParams());
        else if (state != PlaybackState.LOADING)
            togglePlayer();
    }

    protected abstract void togglePlayer();

    /**
     * Fires the events that describe the current state, with the state-specific event last. When
     * idle, only the cast event is sent, and only if a session is connected. It runs on the main
     * thread, where the engines send their events, so none of theirs lands in the middle of it.
     */
    public void updateState() {
        scheduler.runOnMain(this::replayState);
    }

    private void replayState() {
        if (ChromecastService.getInstance(context).isConnected())
            delegate.dispatch(PlayerEvent.ChromecastSessionStart);

        PlaybackState state = getState();
        if (state == PlaybackState.IDLE)
            return;

        delegate.dispatch(PlayerEvent.Opening);
        delegate.dispatch(PlayerEvent.MediaChanged);
        delegate.dispatch(PlayerEvent.AudioOutputAttached);
        delegate.dispatch(PlayerEvent.SubtitleOutputAttached);
        delegate.dispatch(PlayerEvent.VideoOutputSelected);
        delegate.dispatch(PlayerEvent.SeekableChanged);
        delegate.dispatch(PlayerEvent.LengthChanged);

        // IDLE never reaches this switch because of the early return, so it has no case.
        switch (state) {
            case LOADING:
                delegate.dispatch(PlayerEvent.Buffering);
                break;
            case PLAYING:
                delegate.dispatch(PlayerEvent.Playing);
                delegate.dispatch(PlayerEvent.VisualPlaying);
                break;
            case PAUSED:
                delegate.dispatch(PlayerEvent.Paused);
                break;
        }
    }

    protected void runOnActivity(Runnable r) {
        playbackService.runOnActivity(r);
    }

    /**
     * The base is getPlaybackPosition, which is the pending target while a seek waits. So at
     * position P with a step of d the target is P − d, and a second press before the command fires
     * starts from P − d rather than from the engine.
     */
    public final void rewind() {
        long delta = seekStepper.nextStep();

        startSeek(getPlaybackPosition().getPosition() - delta,
                System.currentTimeMillis());
    }

    public final void fastForward() {
        long delta = seekStepper.nextStep();

        startSeek(getPlaybackPosition().getPosition() + delta,
                System.currentTimeMillis());
    }

    /**
     * A position of -1 is refused and returns null. Any queued START_SEEK is dropped, and a
     * pending seek ends with SeekEnd and cleared start params, so each SeekStart pairs with one
     * SeekEnd. With no current channel it returns null after that cleanup. Otherwise the new state
     * is stored and a START_SEEK is posted 500 later. Calls within that delay replace the command,
     * so only the last target is applied.
     */
    public SeekState startSeek(long newPosition, long startTime) {
        if (newPosition == -1)
            return null;

        messenger.cancel(PlayerCommand.START_SEEK);
        if (pendingSeek.getAndSet(null) != null) {
            delegate.dispatch(PlayerEvent.SeekEnd);
            playbackService.clearStartParams();
        }

        PlaybackItem item = PlaybackManager.getInstance().getCurrentChannel();

        if (item == null)
            return null;

        delegate.dispatch(PlayerEvent.SeekStart);

        long startPosition;
        long duration;

        SeekState seekState = this.pendingSeek.get();
        if (seekState != null) {
            startPosition = seekState.getStartPosition();
            duration = seekState.getDuration();
        } else {
            PlaybackPosition position = currentPosition();
            startPosition = position.getPosition();
            duration = position.getDuration();
        }

        // canUseCatchup returns a Boolean, unboxed here; a null item channel's options yield
        // false.
        SeekState newState = new SeekState(startPosition, newPosition, duration, startTime,
                item, currentProgramInfo(),
                canUseCatchup(item.getChannel().getCatchupOptions()));
        this.pendingSeek.set(newState);
        seekStepper.recordSeek(newPosition);

        messenger.postDelayed(PlayerCommand.START_SEEK,
                new SeekConsumer(this, newState, newPosition), 500);
        return newState;
    }

    protected abstract void seekInPlayer(long position);

    /**
     * Ignores every event while no seek is pending, so only an active seek can be cancelled from
     * here.
     */
    private class PlayerEventHandler implements PlayerEventListener {
        @Override
        public void onPlayerEvent(PlayerEvent event) {
            SeekState pendingSeek = PlaybackController.this.pendingSeek.get();
            if (pendingSeek == null)
                return;

            // Events are matched by their ordinal in PlayerEvent. Ordinal 4 cancels only when the
            // pending item is still the current channel and isSeekAllowed refuses the seek.
            // Ordinals 9 and 14 always cancel.
            switch (event.ordinal()) {
                case 4:
                    if (pendingSeek.item.isSameItem(
                            PlaybackManager.getInstance().getCurrentChannel()) &&
                            !isSeekAllowed(pendingSeek))
                        cancelSeek();
                    break;
                case 9:
                case 14:
                    cancelSeek();
                    break;
            }
        }
    }

    /**
     * Snapshot of one requested seek: where playback was, the target, the duration, the item, its
     * programme and whether to seek through catch-up. As a PlaybackPosition it stands in for the
     * engine's position while pending, reporting the target as its position.
     */
    public static class SeekState implements PlaybackPosition {
        private final PlaybackItem item;
        private final long startPosition;
        private final long targetPosition;
        private final long duration;
        private final boolean catchup;
        public final ProgramInfo program;
        /**
         * Package-private and not final; seekTo uses it as the start time of a catch-up channel.
         */
        long startTime;

        public SeekState(long startPosition, long targetPosition, long duration, long startTime,
                         @NonNull PlaybackItem item,
                         @Nullable ProgramInfo program,
                         boolean useCatchup) {
            this.startPosition = startPosition;
            this.targetPosition = targetPosition;
            this.duration = duration;
            this.startTime = startTime;
            this.item = item;
            this.program = program;
            this.catchup = useCatchup;
        }

        @Override
        public boolean isSeekable() {
            return PositionHelper.isSeekable(this);
        }

        public long getStartPosition() {
            return startPosition;
        }

        public boolean isCatchup() {
            return catchup;
        }

        /**
         * Shifts the target by the programme start captured at request time minus the current
         * programme's start. Target 300000, captured start 1000000 and current start 1200000 give
         * 300000 + 1000000 − 1200000 = 100000. If either programme is null the target is returned
         * unchanged.
         */
        public long computePosition(ProgramInfo program) {
            if (this.program == null || program == null)
                return targetPosition;
            long position = targetPosition + this.program.getStartTime() - program.getStartTime();
            this.program.getStartTime();
            return position;
        }

        @Override
        public long getDuration() {
            return duration;
        }

        @Override
        public long getPosition() {
            return targetPosition;
        }
    }

    /**
     * Returning false makes the ordinal-4 event cancel a pending seek on the current channel
     * unless a subclass allows it.
     */
    protected boolean isSeekAllowed(SeekState seekState) {
        return false;
    }

    /**
     * No catch-up options give false and a seekable stream gives true. Otherwise catch-up is used
     * only when the options' position is not now, so a non-seekable live stream at its live point
     * does not seek through catch-up.
     */
    public Boolean canUseCatchup(CatchupOptions catchupOptions
    ) {
        return catchupOptions == null ? Boolean.FALSE :
                isSeekable() ? Boolean.TRUE : !catchupOptions.isPositionNow();
    }

    public abstract void setScale(float scale);

    public final void start(PlayerStartParams params) {
        startEngine(params);
    }

    protected abstract void startEngine(PlayerStartParams params);

    /**
     * Drops the queued command and resets the stepper even when nothing is pending. SeekEnd and
     * clearing the start params happen only when a seek was actually pending.
     */
    public void cancelSeek() {
        messenger.cancel(PlayerCommand.START_SEEK);
        seekStepper.reset();
        SeekState pendingSeekState = pendingSeek.getAndSet(null);
        if (pendingSeekState != null) {
            delegate.dispatch(PlayerEvent.SeekEnd);
            playbackService.clearStartParams();
        }
    }

    /**
     * Same as resetAndStopThen with a callback that does nothing.
     */
    public final void resetAndStop() {
        cancelSeek();
        messenger.cancelAllCancelable();
        stopThen(EmptyRunnable.INSTANCE);
    }

    protected abstract void stopThen(@NonNull Runnable runWhenStopped);

    public abstract boolean adjustVolume(float newVolume);

    public abstract void volumeUp();

    public abstract void volumeDown();

    /** True when the volume keys must go to this engine instead of the system (remote playback). */
    public boolean handlesVolume() {
        return false;
    }

    /** A stream without a known end. */
    public boolean isLive() {
        return currentPosition().isLive();
    }

    /**
     * Positions count from the start of the programme rather than from the catch-up position:
     * a Flussonic archive stream plays the whole programme.
     */
    public boolean isProgramRelative() {
        PlaybackItem item = playbackService.getCurrentSource();
        CatchupOptions options = item == null ? null : item.getChannel().getCatchupOptions();
        return options != null && options.isFlussonicArchive();
    }

    public void resetAndStopThen(@NonNull Runnable runWhenStopped) {
        cancelSeek();
        messenger.cancelAllCancelable();
        stopThen(runWhenStopped);
    }

    /**
     * Unlike the Runnable overload above, this one hands the action the PlayerHost through the
     * service's withActivityOnUi.
     */
    protected final void runOnActivity(Consumer<PlayerHost> action) {
        playbackService.withActivityOnUi(action);
    }

    protected final AudioManager getAudioManager() {
        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager;
    }

    /**
     * SurfaceLayoutController fills width and height with the computed surface size; a default
     * instance prints as "ar=null scale=1.0 size=0x0".
     */
    public static class VideoParams {
        public String aspectRatio;
        public float scale = 1f;
        public int width;
        public int height;

        @NonNull
        @Override
        public String toString() {
            return "ar=" + aspectRatio + " scale=" + scale + " size=" + width + 'x' + height;
        }
    }

    protected abstract Promise selectAudioTrack(int disableIndex, int selectIndex);

    protected abstract Promise selectSubtitleTrack(int disableIndex, int selectIndex);

    public abstract void setVideoParams(VideoParams params);

    public abstract void setAspectRatio(StreamSettings.AspectRatio aspectRatio);

    public abstract Promise pendingPromise();

    public abstract StreamSettings.DecoderMode getPlayerType();

    public final PlaybackDelegate eventDispatcher() {
        return delegate;
    }

    public MessageSink getMessenger() {
        return messenger;
    }

    protected abstract PlaybackPosition currentPosition();

    /**
     * While a seek is pending this reports the SeekState, so the UI shows the target rather than
     * the engine's position.
     */
    public PlaybackPosition getPlaybackPosition() {
        PlaybackPosition playbackPosition = pendingSeek.get();
        return playbackPosition != null ? playbackPosition : currentPosition();
    }

    public abstract Promise getCurrentStatus();

    public abstract void play();

    public abstract void pause();

    @NonNull
    public abstract PlaybackState getState();

    public boolean isStopped() {
        return getState() == PlaybackState.IDLE;
    }

    public boolean isSeekable() {
        return currentPosition().isSeekable();
    }

    public boolean isPaused() {
        return getState() == PlaybackState.PAUSED;
    }

    public boolean isPlaying() {
        return getState() == PlaybackState.PLAYING;
    }

    /** Playing or paused: the stream has been opened. */
    public boolean isStarted() {
        return isPlaying() || isPaused();
    }

    public boolean isLoading() {
        return getState() == PlaybackState.LOADING;
    }

    /**
     * IDLE means no stream is open: isStopped tests for it and togglePlayback starts from it.
     */
    public enum PlaybackState {
        IDLE,
        LOADING,
        PAUSED,
        PLAYING
    }

    /**
     * The default instance has no tracks and selected -1, which indexes no entry.
     */
    public static class TrackSelection {
        public final List tracks;
        public final int selected;

        public TrackSelection() {
            this(Collections.emptyList(), -1);
        }

        public TrackSelection(List tracks, int selected) {
            this.tracks = tracks;
            this.selected = selected;
        }
    }

    public static class TrackEntry {
        final TrackSelection selection;
        public final int index;

        public TrackEntry(TrackSelection selection, int index) {
            this.selection = selection;
            this.index = index;
        }

        /**
         * index must lie inside selection.tracks and the element must be a String, or this throws.
         */
        public String getName() {
            return (String) selection.tracks.get(index);
        }
    }

    public boolean hasPendingSeek() {
        return pendingSeek.get() != null;
    }
}
