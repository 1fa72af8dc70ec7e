/*
 * Drives LibVLC playback for the IPTV player and routes pause, play, volume and track requests to
 * a Chromecast media client while one is attached. The current MediaPlayer sits in an
 * AtomicReference shared with PlayerEventHandler. Code that tears a player down takes it out with
 * getAndSet(null), so later calls see no player. Player work mostly runs through PlayerMessenger
 * commands, the async scheduler or runOnActivity. Starting goes createPlayer, then PlaybackStarter
 * (a LOAD command), which builds the media, sets it and plays. Stopping goes detachPlayer, then a
 * RELEASE command or a release thread that is joined for at most five seconds. Events from the
 * shared EventDispatcher drive the state that getState reports, and they trigger audio and
 * subtitle setup.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererItem;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.actions.CastPlayer;
import ru.bellevio.android.iptv.common.chromecast.actions.PauseMediaAction;
import ru.bellevio.android.iptv.common.chromecast.actions.ResumeMediaAction;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.control.PlayerCommand;
import ru.bellevio.android.iptv.common.player.control.PlayerMessenger;
import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.MachineState;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.ConfigurationUtil;
import ru.bellevio.android.iptv.common.util.async.Promise;

/**
 * Listens to its own dispatcher, so the audio, subtitle, Stopped, Chromecast and VisualStarted
 * events seen in onPlayerEvent come through the same EventDispatcher that PlayerEventHandler
 * feeds.
 */
public class VlcPlaybackController extends CastPlayer implements PlayerEventListener {

    private static final String TAG = "s0";
    /**
     * Holds the thread started by releaseInThread, and releasePlayerSync sets it back to null;
     * volatile because it is written and read on different threads.
     */
    static volatile Thread releaseThread;
    public static final int DEFAULT_INDEX = 0;

    static {
        new StaticInitializer();
    }

    /**
     * One starter is reused across starts; createPlayer overwrites its params before each run, so
     * it always loads with the latest request.
     */
    private final PlaybackStarter starter = new PlaybackStarter();
    private final DialogCallbacks dialogCallbacks = new DialogCallbacks();

    /** LibVLC's dialogs; QuestionDialogConsumer reaches the controller through it. */
    class DialogCallbacks implements Dialog.Callbacks {
        final VlcPlaybackController controller = VlcPlaybackController.this;

        @Override
        public void onCanceled(Dialog dialog) {
            if(dialog != null && dialog.getContext() != null){
                ((DialogFragment) dialog.getContext()).dismiss();
            }
        }

        @Override
        public void onProgressUpdate(Dialog.ProgressDialog dialog) {
        }

        @Override
        public void onDisplay(Dialog.LoginDialog dialog) {
        }

        @Override
        public void onDisplay(Dialog.ErrorMessage dialog) {
            Bundle b = new Bundle();
            b.putString("message", dialog.getText());
            AppLogger.getInstance().logEventWithBundle("error_vlc", b);
        }

        @Override
        public void onDisplay(Dialog.QuestionDialog dialog) {
            runOnActivity(new QuestionDialogConsumer(this, dialog));
        }

        @Override
        public void onDisplay(Dialog.ProgressDialog dialog) {
        }
    }

    /**
     * Holds the current MediaPlayer (raw type, so reads are cast). Teardown paths use
     * getAndSet(null) so that exactly one caller gets ownership of the player it releases.
     */
    private final AtomicReference playerRef = new AtomicReference<>();

    /**
     * Registered when a new player is created and removed on the first Opening event. While it is
     * still in the dispatcher, createPlayer treats the current player as not yet opened and may
     * reuse it.
     */
    private final PlayerEventListener openingListener = new PlayerEventListener() {

        @Override
        public void onPlayerEvent(PlayerEvent event) {
            if (event == PlayerEvent.Opening) {
                eventDispatcher().removeListener(this);
            }
        }
    };
    private final PlayerEventHandler eventHandler;
    /**
     * Shared with PlayerEventHandler and returned from currentPosition, so time updates from
     * LibVLC events and seeks reset here affect the same object.
     */
    private final PlaybackTimeTracker timeTracker = new PlaybackTimeTracker();
    private final VoutLayoutController voutLayout;
    private final ChromecastConnector chromecastConnector;
    /**
     * Renderer the current player was created with, or null; cleared by detachPlayer and compared
     * with the connector's renderer in createPlayer to decide on reuse.
     */
    private RendererItem renderer;
    private int surfaceCallbackId;

    /**
     * The layout controller is added to the dispatcher before this object, so it sees each event
     * first. PlayerEventHandler gets the same dispatcher, time tracker and player reference, and
     * LibVLC dialogs are sent to dialogCallbacks from construction on.
     */
    public VlcPlaybackController(@NonNull PlaybackService playbackService) {
        super(playbackService, ChromecastService.noOpListener);

        voutLayout = new VoutLayoutController(this);
        chromecastConnector = ChromecastConnector.getInstance();

        EventDispatcher dispatcher = eventDispatcher();
        dispatcher.addListener(voutLayout);
        dispatcher.addListener(this);

        eventHandler = new PlayerEventHandler(context, voutLayout, eventDispatcher(), timeTracker, playerRef);
        Dialog.setCallbacks(LibVlcManager.getInstance(context), dialogCallbacks);
    }

    /**
     * Returns a position in the TrackHelper list, not a LibVLC track id, or -1 when no track name
     * matches; setAudioTrackIndex later maps the position to an id.
     */
    private int findLanguageTrack(MediaPlayer mp) {
        Locale locale = ConfigurationUtil.getLocale(context);
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // Both the native and the English display names are tried. For a Russian locale these are
        // "русский" and "russian", so a track named "Russian AC3" matches on the second.
        final String lang = locale.getDisplayLanguage().toLowerCase();
        final String englishLang = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase();
        List tracks = TrackHelper.getTracks(mp);
        for (int i = 0; i < tracks.size(); i++) {
            MediaPlayer.TrackDescription track = (MediaPlayer.TrackDescription) tracks.get(i);
            final String name = track.name.toLowerCase();
            // A substring test, so the first matching track in list order wins.
            if (name.contains(lang) || name.contains(englishLang)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clearing the event listener first stops further LibVLC events from reaching eventHandler
     * while the player is being torn down.
     */
    private void detachPlayer(@NonNull MediaPlayer mediaPlayer) {
        mediaPlayer.setEventListener(null);

        EventDispatcher dispatcher = eventDispatcher();
        MachineState state = dispatcher.getState();
        boolean idleOrError = state == MachineState.Idle
                || state == MachineState.Error;

        // Stopped is sent only when the dispatcher is not already Idle or Error and the handler is
        // not paused. A stop after onHostPause therefore stays silent.
        if (!idleOrError && !eventHandler.isPaused()) {
            dispatcher.dispatch(PlayerEvent.Stopped);
        }

        // Dropping the renderer means the next createPlayer cannot match it against the
        // connector's renderer, so it recreates the player.
        renderer = null;
    }

    /**
     * Used before backgrounding, on a Chromecast session and on host stop; afterwards the player
     * keeps running with no video views.
     */
    private void detachVout(@NonNull MediaPlayer mediaPlayer) {
        voutLayout.detachSurface();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        // Views are detached only on a live player, but the callback is removed either way, so the
        // layout controller gets no more vout events.
        if (!mediaPlayer.isReleased()) {
            vout.detachViews();
        }
        vout.removeCallback(voutLayout);
        runOnActivity(new PlaybackConsumer(this));
    }

    /**
     * A null item or player yields -1, the same value as no usable track, so callers skip audio
     * setup.
     */
    private int resolveAudioTrack(MediaPlayer mp, PlaybackItem item) {
        if (item == null || mp == null) {
            return -1;
        }

        int userAudioTrack = item.getChannel().getStreamSettings().getAudioTrack();
        // A stored track of -1 means no user choice, so the locale search decides; any other
        // stored value is used as the list position as is.
        return (userAudioTrack == -1) ? findLanguageTrack(mp) : userAudioTrack;
    }

    private MediaPlayer getPlayer() {
        return (MediaPlayer) playerRef.get();
    }

    // Detaches the current media and releases the player.
    static void releasePlayerSync(MediaPlayer player) {
        // Pausing before detaching the media keeps the player from decoding while its media is
        // released; this runs off the main thread when called from a release thread.
        player.pause();
        IMedia media = player.getMedia();
        if (media != null) {
            media.setEventListener(null);
            player.setMedia(null);
            media.release();
        }
        player.release();
        // Clearing the field tells releaseInThread and any other reader that no release is in
        // progress.
        releaseThread = null;
    }

    /**
     * Release runs on its own thread, but the caller blocks up to five seconds in join. If release
     * takes longer, the caller goes on while the thread keeps running.
     */
    private void releaseInThread(@NonNull MediaPlayer playerToRelease) {
        try {
            releaseThread = new Thread(
                    new PlayerTask(playerToRelease),
                    "ReleasePlayer-" + System.currentTimeMillis());
            releaseThread.start();

            // The field is read once into a local because releasePlayerSync may set it to null on
            // another thread between the start and the join.
            Thread t = releaseThread;
            if (t != null) {
                t.join(5000);
            }
        } catch (InterruptedException ie) {
            AppLogger.getInstance().logError(TAG, "Error releasing player", ie);
        }
    }

    /**
     * Converts a list position to the player's track id and sets it only when it differs. For
     * position 1 whose id is 5 while the player already plays 5, nothing changes and false is
     * returned; a position past the end also returns false.
     */
    static boolean setAudioTrackIndex(int index, MediaPlayer mp) {
        List tracks = TrackHelper.getTracks(mp);
        if (index < tracks.size()) {
            int playerTrackIndex = ((MediaPlayer.TrackDescription) tracks.get(index)).id;
            if (mp.getAudioTrack() != playerTrackIndex) {
                mp.setAudioTrack(playerTrackIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * The old media loses its listener before it is unset and released, so no events from it reach
     * the handler after the switch.
     */
    private void setMediaAndNotify(MediaPlayer mediaPlayer, Media media) {
        IMedia prevMedia = mediaPlayer.getMedia();
        if (prevMedia != null) {
            prevMedia.setEventListener(null);
            mediaPlayer.setMedia(null);
            prevMedia.release();
        }
        if (media != null) {
            mediaPlayer.setMedia(media);
            // LibVLC's setMedia keeps its own reference, so the local reference is released right
            // after.
            media.release();
        }

        handleMediaChange(prevMedia, media);
    }

    /**
     * Marks the media as changed unless both are null or both have equal URIs. Null to media, or
     * media to null, always counts as a change.
     */
    private void handleMediaChange(IMedia previous, IMedia current) {
        boolean isSameUri;
        if (previous == null) {
            isSameUri = current == null;
        } else if (current == null) {
            isSameUri = false; // previous != null
        } else {
            isSameUri = previous.getUri().equals(current.getUri());
        }

        eventHandler.setMediaChanged(!isSameUri);
    }

    @Override
    public boolean isLive() {
        // While a cast client is attached the stream is never reported as live, whatever the local
        // time tracker says.
        return !hasMediaClient() && currentPosition().isLive();
    }

    @Override
    public void startBackground() {
        MediaPlayer mediaPlayer = (MediaPlayer) playerRef.get();
        if (mediaPlayer != null) {
            detachVout(mediaPlayer);
        }
    }

    @Override
    public void reset() {
        MediaPlayer mediaPlayer = (MediaPlayer) playerRef.get();
        if (mediaPlayer != null) {
            // Passing a null follow-up task, unlike createPlayer which passes the starter, so
            // nothing is started afterwards.
            runOnActivity(new PlayerTrackConsumer(this, mediaPlayer, null));
        }
    }

    @Override
    public void onHostPause(boolean finishing,
                             boolean inPip) {

        // Acts only on TV devices and only when the host is neither finishing nor in
        // picture-in-picture. The stop is marked ignored so no Stopped event is sent for it.
        if (!finishing
                && !inPip
                && AppUtils.isTvDevice(context)) {
            // The host is not finishing and not in picture-in-picture, so it may come back; the
            // player is stopped but kept in playerRef for that return.
            MediaPlayer mediaPlayer = (MediaPlayer) playerRef.get();
            if (mediaPlayer != null) {
                eventHandler.setPaused(true);
                // Only a started or loading stream refreshes the activity intent, so an idle
                // player does not overwrite it.
                if (isStarted() || isLoading())
                    playbackService.updateActivityIntent();
                mediaPlayer.stop();
            }
        }
    }

    @Override
    public void onPause() {
        // Re-registers the callbacks that onHostStop or release may have replaced, so LibVLC
        // dialogs reach this controller again.
        Dialog.setCallbacks(LibVlcManager.getInstance(context), dialogCallbacks);
    }

    @Override
    public void onHostStop(boolean finishing, boolean inPip) {
        // Runs for every host stop, including finishing and picture-in-picture, before the TV-only
        // teardown below.
        LibVlcManager.withInstance(VlcDialogCallbackResetter.INSTANCE);

        if (!finishing
                && !inPip
                && AppUtils.isTvDevice(context)) {
            // Taking the player out atomically makes later calls in this controller see no player
            // while it is released.
            MediaPlayer mediaPlayer = (MediaPlayer) playerRef.getAndSet(null);
            if (mediaPlayer != null) {
                detachVout(mediaPlayer);
                // The LibVLC instance is released before the player is detached and its RELEASE
                // command is queued. A later createPlayer builds CustomMediaPlayer from
                // LibVlcManager.getInstance again.
                LibVlcManager.release();
                // Because onHostPause set the paused flag on TV, this detach normally dispatches
                // no Stopped event.
                detachPlayer(mediaPlayer);
                ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.RELEASE, new MediaPlayerResultConsumer(this, mediaPlayer));
            }
        }
    }

    @Override
    public void attachHost(PlayerHost host) {
        voutLayout.setHost(host);
        voutLayout.setOverlaySurface(host.getSurfaceView());
    }

    /**
     * Reads tracks through the non-public Media.nativeGetTracks by reflection and returns the
     * first video track. Null is returned when there is no player, no media, no video track or the
     * reflective call fails.
     */
    IMedia.VideoTrack getVideoTrack() {
        MediaPlayer player = getPlayer();
        if (player == null) {
            return null;
        }

        IMedia media = player.getMedia();
        if (media == null) {
            return null;
        }

        try {
            // Reflection ties this to the LibVLC build in use; if the method is missing, the catch
            // logs it and the method returns null.
            final Method nativeGetTracks = Media.class.getDeclaredMethod("nativeGetTracks");
            nativeGetTracks.setAccessible(true);
            final IMedia.Track[] allTracks = (IMedia.Track[]) nativeGetTracks.invoke(media);
            if (allTracks != null) {
                for (IMedia.Track track : allTracks) {
                    if (track.type == IMedia.Track.Type.Video) {
                        return (IMedia.VideoTrack) track;
                    }
                }
            }

        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "Error invocation Media.nativeGetTracks", e);
        } finally {
            // getMedia hands out a reference, so it is released on every path, including the early
            // return of a found track.
            media.release();
        }
        return null;

    }

    @Override
    public void onExit() {
        // With a cast client attached, exiting leaves remote playback and its start params alone.
        if (!hasMediaClient()) {
            stop();
            playbackService.setStartParams(null);
        }
    }

    @Override
    public void release() {
        // The base release runs first; then the activity-side consumer and the dialog reset run.
        super.release();
        runOnActivity(new PlayerConsumer(this));
        LibVlcManager.withInstance(VlcDialogResetter.INSTANCE);
    }

    public void attachVout(@NonNull MediaPlayer mediaPlayer,
                           @Nullable Runnable onAttached,
                           @NonNull PlayerHost host,
                           @NonNull SurfaceView videoSurface) {
        // A released player is left alone and onAttached is not run.
        if (!mediaPlayer.isReleased()) {
            // If views are already attached, only the callback runs; the surface and callbacks are
            // not set a second time.
            if (mediaPlayer.getVLCVout().areViewsAttached()) {
                if (onAttached != null) {
                    onAttached.run();
                }
            } else {
                final IVLCVout vout = mediaPlayer.getVLCVout();
                voutLayout.attachSurface(videoSurface);
                vout.setVideoView(videoSurface);
                SurfaceView subtitlesView = host.getSurfaceView();
                if (subtitlesView != null) {
                    vout.setSubtitlesView(subtitlesView);
                }
                vout.addCallback(voutLayout);
                try {
                    vout.attachViews(voutLayout);
                    if (onAttached != null) {
                        onAttached.run();
                    }
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // Errors raised because the player was released meanwhile are ignored; only a
                    // live player reports Error.
                    if (!mediaPlayer.isReleased()) {
                        eventDispatcher().dispatch(PlayerEvent.Error);
                        AppLogger.getInstance().logError(TAG, "Error attach view", e);
                    }
                }
                // Invalidated even when attaching failed, so the surface view is redrawn either
                // way.
                videoSurface.invalidate();
            }
        }
    }

    @Override
    public void detachHost() {
        voutLayout.setHost(null);
    }

    public void subscribeSurface(@NonNull MediaPlayer mediaPlayer,
                                 @Nullable Runnable onAttached,
                                 @NonNull PlayerHost host) {
        // The returned id is kept so unsubscribeSurface can remove this callback; a second
        // subscribe overwrites the id of the first.
        surfaceCallbackId = host.setSurfaceCallback(null,
                new SurfaceReadyConsumer(this, mediaPlayer, onAttached, host)
        );
    }

    public void unsubscribeSurface(@NonNull PlayerHost host) {
        host.addSurfaceCallback(surfaceCallbackId, null);
    }

    public void stopPlayback(PlaybackController controller) {
        MediaPlayer mp = getPlayer();
        // A paused or stopped player is not stopped again.
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
    }

    public void applyPlayerState(PlayerHost host) {
        VideoActivity videoActivity = (VideoActivity) host.getFragmentHost();
        videoActivity.applyCodec(getPlayerType());
        // Cast mode follows whether the player was created with a renderer.
        videoActivity.setCastMode(renderer != null);
    }

    /**
     * ACQUIRE_AND_START is queued or run on the messenger, while the state update goes to the
     * activity; the vout layout is refreshed without waiting for either.
     */
    public void startPlayback(PlayerStartParams startParams, PlaybackController controller) {
        ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.ACQUIRE_AND_START,
                new StartParamsConsumer(this, startParams));

        runOnActivity(new StateEventConsumer(this));

        voutLayout.update(false);
    }

    public void releasePlayer(MediaPlayer mediaPlayer, PlaybackController controller) {
        // Blocks the caller up to five seconds; see releaseInThread.
        releaseInThread(mediaPlayer);
    }

    public void detachHost(PlayerHost host) {
        voutLayout.setHost(null);
    }

    @Override
    protected void seekInPlayer(long position) {
        MediaPlayer mp = getPlayer();
        if (mp != null) {
            // The tracker's warmup is reset before the seek so position readings restart from the
            // new time.
            timeTracker.resetWarmup();
            mp.setTime(position);
        }
    }

    public void selectAudioTrack(PlaybackItem item, PlaybackController controller) {
        MediaPlayer mp = getPlayer();
        // Uses the stored or locale-matched track; -1 leaves the current track unchanged.
        int track = resolveAudioTrack(mp, item);
        if (track != -1) {
            setAudioTrackIndex(track, mp);
        }
    }

    @Override
    protected Promise selectAudioTrack(int disableIndex, int selectIndex) {
        final MediaPlayer mediaPlayer = getPlayer();
        if (mediaPlayer == null) {
            // Without a player, the track change is reported as not made without querying
            // anything.
            return scheduler.completed(false);
        }
        // The track query and change run on the scheduler; disableIndex is not used here.
        return scheduler.supplyAsync(new PositionSupplier(selectIndex, mediaPlayer));
    }

    public void requestSpuTrack(PlaybackItem item, PlaybackController controller) {
        final int lastSubtitleTrackIndex = item.getChannel().getStreamSettings().getSubtitleTrack();
        // -1 means no saved subtitle choice, so no subtitle task is scheduled.
        if (lastSubtitleTrackIndex != -1) {
            scheduler.supplyAsync(new TrackCheck(this, lastSubtitleTrackIndex));
        }
    }

    @Override
    protected Promise selectSubtitleTrack(int disableIndex, int selectIndex) {
        // disableIndex is not used; TrackCheck gets only the index to select.
        return scheduler.supplyAsync(new TrackCheck(this, selectIndex));
    }

    public void releaseThenRun(MediaPlayer mp, Runnable callback, PlaybackController controller) {
        releaseInThread(mp);
        // The callback runs after the release thread finishes or the five-second join runs out,
        // whichever comes first.
        callback.run();
    }

    @Override
    public void setAspectRatio(StreamSettings.AspectRatio aspectRatio) {
        voutLayout.setAspectRatio(aspectRatio);
    }

    @Override
    public void setVideoParams(PlaybackController.VideoParams videoParams) {
        ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.SETUP_GEOMETRY,
                new LayoutConsumer(this, videoParams));
    }

    public void attachToRemote() {
        // Without a media client the remote state is left as it was.
        if(mediaClient != null) {
            eventDispatcher().setRemoteState(mediaClient.getPlayerState());
        }
    }

    @Override
    public void setScale(float scale) {
        voutLayout.setScaleFactor(scale);
    }

    public Boolean selectSpuTrack(int trackIndex) {
        MediaPlayer mp = getPlayer();
        if (mp != null) {
            MediaPlayer.TrackDescription[] tracks = mp.getSpuTracks();
            // The index is a position in getSpuTracks, converted to its id; a missing list or an
            // index past the end leaves the track unchanged and returns false.
            if (null != tracks && trackIndex < tracks.length) {
                mp.setSpuTrack(tracks[trackIndex].id);
                return true;
            }
        }
        return false;
    }

    public void applyVideoParams(@NonNull PlaybackController.VideoParams videoParams, PlaybackController controller) {
        final MediaPlayer mp = getPlayer();
        if (mp != null) {
            mp.setAspectRatio(videoParams.aspectRatio);
            // A scale of exactly 1.0 is sent as 0, which LibVLC takes as fit-to-window scaling;
            // any other value is passed through.
            float scale = Float.compare(1.0f, videoParams.scale) == 0 ? 0 : videoParams.scale;
            mp.setScale(scale);
            mp.getVLCVout().setWindowSize(videoParams.width, videoParams.height);
        }
    }

    @Override
    public boolean adjustVolume(float change) {
        // Returns false without a player or audio service; otherwise it returns whether the step
        // was not stopped at the stream maximum.
        final MediaPlayer mp = (MediaPlayer) playerRef.get();
        if (mp == null) {
            return false;
        }

        final AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return false;
        }
        final int stream = AudioManager.STREAM_MUSIC;
        final int maxVolume = audioManager.getStreamMaxVolume(stream);
        final float currentVolume = audioManager.getStreamVolume(stream);
        final float playerVolume = mp.getVolume();

        // Player volume above 100% counts as stream volume beyond the maximum
        final float volume = playerVolume > 100
                ? currentVolume + (playerVolume - 100) * maxVolume / 100
                : currentVolume;

        // change is a fraction of the stream range. With max 15, stream 10 and player at 100, a
        // change of 1/15 gives 11.
        final float newVolume = change * maxVolume + volume;
        final boolean isVolumeIncrease = Float.compare(newVolume, maxVolume) > 0;
        // Amplification stops a step at the stream maximum when the stream is still below it. From
        // 14 of 15 with change 2/15, newVolume is 16, but the cap is 15, so the stream goes to 15
        // and the method returns false.
        final boolean isNeedAmplification = Float.compare(volume, maxVolume) < 0 && isVolumeIncrease;

        // The ceiling is twice the stream maximum only when the stream is already at its maximum;
        // otherwise it is the maximum. From 15 of 15 at player 100, a 1/15 step gives 16, which is
        // kept.
        int newPercentsVolume = Math.round(Math.min(Math.max(newVolume, 0), maxVolume * (isVolumeIncrease && !isNeedAmplification ? 2 : 1)));
        // Within the stream range the system volume carries the level and the player stays at 100
        // percent. Above it, the stream stays at its maximum and the player is amplified, so 16 of
        // 15 becomes round(1600/15) = 107 percent.
        if (newPercentsVolume <= maxVolume) {
            int newAudioManVolume = newPercentsVolume;
            if (newAudioManVolume != audioManager.getStreamVolume(stream)) {
                try {
                    audioManager.setStreamVolume(stream, newAudioManVolume, 0);
                    // If the silent set did not take, it is retried with the system volume UI
                    // shown.
                    if (audioManager.getStreamVolume(stream) != newAudioManVolume) {
                        audioManager.setStreamVolume(stream, newAudioManVolume, AudioManager.FLAG_SHOW_UI);
                    }
                } catch (SecurityException e) {
                }
                // The stream volume is read back, so the reported percentage reflects what the
                // system actually applied.
                newAudioManVolume = audioManager.getStreamVolume(stream);
            }

            mp.setVolume(100);
            // With max 15 and stream 11 this reports round(1100/15) = 73 percent to the activity.
            newPercentsVolume = Math.round(newAudioManVolume * 100f / maxVolume);
        } else {
            newPercentsVolume = Math.round(newPercentsVolume * 100f / maxVolume);
            mp.setVolume(newPercentsVolume);
        }

        runOnActivity(new VideoActivityConsumer(newPercentsVolume));
        // true means the step went through; false means it stopped at the stream maximum before
        // amplifying.
        return !isNeedAmplification;
    }

    public void createPlayer(PlayerStartParams params, PlaybackController controller) {
        // This initial value is always overwritten below, where it is set from whether a player is
        // present.
        boolean needCreate = true;

        try {
            boolean needRecreate = true;
            // The player is kept only when its Opening event has not arrived yet and the
            // Chromecast renderer is unchanged. Any other case releases the old player before a
            // new one is built.
            if (eventDispatcher().containsListener(openingListener)
                    && renderer == ChromecastConnector.getInstance().fetchRenderer()
            ) {
                needRecreate = false;
            }
            if (needRecreate) {
                // The old player is taken out atomically, so a concurrent reader cannot pick it up
                // while it is released on the release thread.
                MediaPlayer toRelease = (MediaPlayer) playerRef.getAndSet(null);
                if (toRelease != null) {
                    detachPlayer(toRelease);
                    releaseInThread(toRelease);
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "Error when releasing player", e);
        }

        starter.params = params;
        MediaPlayer mediaPlayer = (MediaPlayer) playerRef.get();
        // After a reuse the existing player stays and nothing new is created; after a release the
        // reference is null, so a new player is built.
        needCreate = mediaPlayer == null;

        if (needCreate) {
            mediaPlayer = new CustomMediaPlayer();
            playerRef.set(mediaPlayer);
            EventDispatcher dispatcher = eventDispatcher();
            // Added on every new player, so the reuse check above holds until this player opens.
            dispatcher.addListener(openingListener);
            mediaPlayer.setEventListener(eventHandler);
            renderer = chromecastConnector.fetchRenderer();
            if (renderer != null) {
                AppUtils.logDebug(TAG, "create player with renderer " + renderer);
                mediaPlayer.setRenderer(renderer);
            } else {
                // With Chromecast connected but no renderer yet, playing locally would be wrong,
                // so an Error is dispatched and the controller stops. The new player is stopped
                // through stopThen inside stop.
                if (ChromecastService.getInstance(context).isConnected()) {
                    dispatcher.dispatch(PlayerEvent.Error);
                    stop();
                    return;
                }
                AppUtils.logDebug(TAG, "create player no renderer");
            }
        } else if (mediaPlayer.isReleased()) {
            return;
        }

        // Starts at once when the service is kept alive, a cast session is connected or views are
        // already attached. Otherwise a new player is handed to the activity together with the
        // starter.
        if (playbackService.isKeepAlive()
                || ChromecastService.getInstance(playbackService).isConnected()
                || mediaPlayer.getVLCVout().areViewsAttached()) {
            starter.run();
        } else if (needCreate) {
            runOnActivity(new PlayerTrackConsumer(this, mediaPlayer, starter));
        }
    }

    @Override
    public void pause() {
        if (hasMediaClient()) {
            // Cast pause runs on the main thread through the media client.
            scheduler.runOnMain(new PauseMediaAction(this));
        } else {
            MediaPlayer mp = getPlayer();
            if (mp != null) {
                mp.pause();
                // Live streams are only paused. Seekable ones are marked paused and get a
                // FORCE_PAUSE command 100 ms later; stopThen and a Stopped event cancel it.
                if (isSeekable()) {
                    eventHandler.setPaused(true);
                    ((PlayerMessenger) getMessenger()).postDelayed(PlayerCommand.FORCE_PAUSE,
                            new PlayerResultConsumer(this), 100);
                }
            }
        }
    }

    @Override
    public void play() {
        // This reference is also used after the Chromecast branch below; it is read once for the
        // whole call.
        MediaPlayer mediaPlayer = getPlayer();
        if (mediaPlayer != null && isSeekable()) {
            PlaybackManager instance = PlaybackManager.getInstance();
            ChannelCurrentProgram catchupProgram = (ChannelCurrentProgram) instance.getCurrentProgram().getValue();
            // A catchup program with starting options is restarted from the service's start params
            // instead of being resumed.
            if (catchupProgram != null && catchupProgram.getStartingCatchupOptions() != null) {
                start(playbackService.getStartParams());
                return;
            }
        }
        if (hasMediaClient()) {
            scheduler.runOnMain(new ResumeMediaAction(this));
            return;
        }


        if (mediaPlayer != null) {
            // A stream that has not started, or a live one, just resumes in place.
            if (!isStarted() || !isSeekable()) {
                mediaPlayer.play();
                return;
            }
            if (playbackService.getCurrentSource() == null) {
                return;
            }
            // For a started seekable stream, resuming restarts from refreshed start params, with
            // pending dispatcher work cleared first.
            eventDispatcher().clearPending();
            playbackService.updateStartParams();
            // The params were read while paused; the restart is to play.
            PlayerStartParams resumed = playbackService.getStartParams();
            if (resumed != null) {
                resumed.paused = false;
            }
            // The old session is stopped before start rebuilds it; with no player at all, start
            // runs directly.
            mediaPlayer.stop();
        }

        start(playbackService.getStartParams());
    }

    @Override
    public void volumeDown() {
        scheduler.runAsync(() -> {
            AudioManager am = getAudioManager();
            if (am != null) {
                // One step is one system volume unit: with max 15, a change of -1/15.
                adjustVolume(-1F / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
        });
    }

    public void volumeUpStep() {
        AudioManager am = getAudioManager();
        if (am != null) {
            adjustVolume(+1F / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Override
    public void volumeUp() {
        // The up step runs on the scheduler, like volumeDown.
        scheduler.runAsync(new PlayerUpdateTask(this));
    }

    @Override
    public void startEngine(PlayerStartParams startParams) {
        // Without a current source the START command is not queued.
        if (playbackService.getCurrentSource() != null) {
            ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.START,
                    new ParamsResultConsumer(this, startParams));
        }
    }

    @Override
    public void stopThen(@NonNull Runnable onStopped) {
        ((PlayerMessenger) getMessenger()).cancel(PlayerCommand.FORCE_PAUSE);
        // Clearing the flag lets detachPlayer below dispatch Stopped when the state is neither
        // Idle nor Error.
        eventHandler.setPaused(false);

        // Without a player the callback runs at once; otherwise it is carried into the RELEASE
        // command and not run here.
        MediaPlayer mediaPlayer = (MediaPlayer) playerRef.getAndSet(null);
        if (mediaPlayer == null) {
            onStopped.run();
        } else {
            detachPlayer(mediaPlayer);
            ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.RELEASE,
                    new PlayerCallbackConsumer(this, mediaPlayer, onStopped));
        }
    }

    @Override
    protected void stopPlayer() {
        // The player is released; nothing waits for it.
        stopThen(() -> {
        });
    }

    @Override
    protected void togglePlayer() {
        // Anything other than PLAYING, including LOADING and IDLE, toggles to play.
        if (getState() == PlaybackController.PlaybackState.PLAYING) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public Promise pendingPromise() {
        MediaPlayer mp = getPlayer();
        // Without a player an empty TrackSelection is returned at once, as a completed promise.
        return mp != null
                ? scheduler.supplyAsync(new StatusSupplier(mp))
                : scheduler.completed(new PlaybackController.TrackSelection());
    }

    @Override
    protected PlayerEventListener getPlaybackContext() {
        // Each call returns a new dispatcher; no instance is shared between calls.
        return new EventDispatcher();
    }

    @Override
    public void onPlayerEvent(PlayerEvent playerEvent) {
        PlaybackItem item = playbackService.getCurrentSource();

        switch (playerEvent) {
            // Audio setup is queued only when a stored or locale-matched track exists for the
            // current source.
            case AudioOutputAttached:
                if (item != null) {
                    MediaPlayer mediaPlayer = getPlayer();
                    if (resolveAudioTrack(mediaPlayer, item) != -1) {
                        ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.SETUP_AUDIO,
                                new VideoStateConsumer(this, item)
                        );
                    }
                }
                break;
            case SubtitleOutputAttached:
                if (item != null) {
                    int spuTrack = item.getChannel().getStreamSettings().getSubtitleTrack();
                    if (spuTrack != -1) {
                        ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.SETUP_SPU,
                                new MediaStateConsumer(this, item)
                        );
                    }
                }
                break;
            // A stop drops any pending forced pause so it cannot act on the next session.
            case Stopped:
                ((PlayerMessenger) getMessenger()).cancel(PlayerCommand.FORCE_PAUSE);
                break;
            // Video views are detached when casting starts, because rendering moves to the
            // receiver.
            case ChromecastSessionStart:
                MediaPlayer mp = (MediaPlayer) playerRef.get();
                if (mp != null) {
                    detachVout(mp);
                }
                break;
            // Start params are applied once the first picture is shown.
            case VisualStarted:
                playbackService.applyStartParams();
                break;
        }
    }

    @Override
    public StreamSettings.DecoderMode getPlayerType() {
        final MediaPlayer mediaPlayer = getPlayer();
        if (mediaPlayer == null) {
            return null;
        }
        // The media is cast to IptvMedia; its hardware flag decides the mode, and the reference
        // from getMedia is released right after.
        IptvMedia media = (IptvMedia) mediaPlayer.getMedia();
        if (media == null) {
            return null;
        }
        boolean isHwAccelerated = media.getHwDecoderEnabled();
        media.release();
        return isHwAccelerated
                ? StreamSettings.DecoderMode.HARDWARE_PLUS
                : StreamSettings.DecoderMode.SOFTWARE;
    }

    @Override
    protected boolean isSeekAllowed(PlaybackController.SeekState seekState) {
        // Seeking through the base class is always refused here.
        return false;
    }

    @Override
    protected void onSessionEnded() {
        final MediaPlayer mediaPlayer = getPlayer();
        // Acts only on a live player that still has media.
        if (mediaPlayer == null || mediaPlayer.isReleased() || !mediaPlayer.hasMedia()) {
            return;
        }

        EventDispatcher dispatcher = eventDispatcher();
        MachineState state = dispatcher.getState();
        // Showing counts as ready, the same as Playing in getState.
        boolean playerWasReady = state == MachineState.Playing
                || state == MachineState.Showing;
        if (!playerWasReady) {
            return;
        }

        MediaQueueItem queueItem = mediaClient.getCurrentItem();
        // The local media is cleared only when the receiver has no current item and is not paused.
        if (queueItem == null && mediaClient.getPlayerState() != MediaStatus.PLAYER_STATE_PAUSED) {
            final MediaPlayer mp = getPlayer();
            if (mp != null && !mp.isReleased()) {
                ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.RESTORE_CHROMECAST_CONNECTION,
                        controller -> {
                            // The player is read again when the command runs, because it may have
                            // been replaced or released after the command was queued.
                            final MediaPlayer currentPlayer = getPlayer();
                            if (currentPlayer != null && !currentPlayer.isReleased()) {
                                setMediaAndNotify(currentPlayer, null);
                                runOnActivity(new PlayerReleaseTask(this));
                            }
                        });
            }
        }
    }

    @Override
    public PlaybackPosition currentPosition() {
        // The same tracker that eventHandler updates, so positions are live, not copied.
        return timeTracker;
    }

    @Override
    public Promise getCurrentStatus() {
        if (hasMediaClient()) {
            return super.getCurrentStatus();
        }

        // Lists subtitle names in player order and marks the entry whose id equals the current
        // track. With no match, selected stays -1.
        return scheduler.supplyAsync(() -> {
            MediaPlayer mp = getPlayer();
            if (mp != null) {
                int currentTrack = mp.getSpuTrack();
                MediaPlayer.TrackDescription[] tracks = mp.getSpuTracks();
                if (tracks != null) {
                    int selected = -1;
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < tracks.length; i++) {
                        MediaPlayer.TrackDescription track = tracks[i];
                        list.add(track.name);
                        if (track.id == currentTrack) {
                            selected = i;
                        }
                    }

                    return new PlaybackController.TrackSelection(list, selected);
                }
            }
            return new PlaybackController.TrackSelection();
        });
    }

    @NonNull
    @Override
    public PlaybackController.PlaybackState getState() {
        if (hasMediaClient()) {
            return super.getState();
        }

        // Playing and Showing both map to PLAYING; any state not listed, such as Idle or Error,
        // maps to IDLE.
        switch (eventDispatcher().getState()) {
            case Playing:
            case Showing:
                return PlaybackController.PlaybackState.PLAYING;
            case Paused:
                return PlaybackController.PlaybackState.PAUSED;
            case Loading:
                return PlaybackController.PlaybackState.LOADING;
            default:
                return PlaybackController.PlaybackState.IDLE;
        }
    }

    /**
     * Its run posts a LOAD command with the starter itself as the consumer, so accept later runs
     * on the messenger with the controller.
     */
    private class PlaybackStarter implements Runnable, Consumer {

        public PlayerStartParams params;

        @Override
        public void run() {
            ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.LOAD, this);
        }

        @Override
        public void accept(Object o) {
            // Does nothing when the player is gone, released, or there is no current source.
            PlaybackController controller = (PlaybackController) o;
            MediaPlayer mp = getPlayer();
            PlaybackItem item =  playbackService.getCurrentSource();
            if( mp != null && !mp.isReleased() && item != null) {
                boolean isCastConnected = ChromecastService.getInstance(context).isConnected();

                // Params from createPlayer win; the service's start params are the fallback.
                PlayerStartParams startParams = params;
                if(startParams == null) {
                    startParams = playbackService.getStartParams();
                }

                // The item may be replaced with one carrying a catchup start seek, which also
                // depends on whether casting is connected.
                item = CatchupHelper.applyStartSeek(item, startParams, isCastConnected);

                IptvMedia media = new IptvMedia(LibVlcManager.getInstance(context), context, item);

                final String ua = item.getChannel().getUserAgent();
                LibVLC lib = LibVlcManager.getInstance(playbackService);
                // User agent and referer are set on the shared LibVLC instance before the media is
                // set. A null referer is sent as an empty string.
                lib.setUserAgent(ua, ua);
                String referer = item.getChannel().getReferer();
                lib.setHttpReferer(referer != null ? referer : "");

                // Releases the previous media and records whether the URI changed.
                setMediaAndNotify(mp, media);

                // A short pause between setting the media and playing it; an interrupt only ends
                // the wait early.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // The start position is set after play, and only when the item carries one.
                mp.play();
                Long startPosition = item.getPosition();
                if (startPosition != null) {
                    mp.setTime(startPosition);
                }
                // The tracker starts fresh for the new media.
                timeTracker.reset();

                PlayerStartParams callbackParams = params;
                if(callbackParams != null) {
                    Runnable callback = callbackParams.callback;
                    if(callback != null) {
                        callback.run();
                    }
                }

                String trackArg = "mediaPlayer started position=" + startPosition;

                // The decoder mode is read from the new media before it is sent to the activity.
                StreamSettings.DecoderMode decoderType = media.getHwDecoderEnabled()
                        ? StreamSettings.DecoderMode.HARDWARE_PLUS
                        : StreamSettings.DecoderMode.SOFTWARE;
                runOnActivity(new DecoderModeChanged(decoderType));
            }
        }
    }

    /**
     * Built on the LibVLC instance current at construction, so a player created after onHostStop
     * uses the new instance.
     */
    class CustomMediaPlayer extends MediaPlayer {

        CustomMediaPlayer() {
            super(LibVlcManager.getInstance(context));
        }

        /**
         * Routes the call through the VIDEO_TRACK_ENABLED command, so it runs on the messenger
         * instead of the caller's thread.
         */
        @Override
        public void setVideoTrackEnabled(final boolean enabled) {
            ((PlayerMessenger) getMessenger()).executeOrPost(PlayerCommand.VIDEO_TRACK_ENABLED,
                    new VideoTrackConsumer(this, enabled));
        }

        public void setVideoTrackEnabledDirect(final boolean enabled, PlaybackController controller) {
            // Skips released players and logs an IllegalStateException instead of throwing.
            if (!isReleased()) {
                try {
                    super.setVideoTrackEnabled(enabled);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error executing setVideoTrackEnabled", e);
                }
            }
        }
    }
}
