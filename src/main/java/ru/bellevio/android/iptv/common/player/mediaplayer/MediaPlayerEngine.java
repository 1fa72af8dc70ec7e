/*
 * Plays IPTV sources through Android's MediaPlayer on behalf of the playback service and keeps the
 * player in step with the host's surface, subtitle view and event dispatcher. startEngine marks
 * the engine PREPARING and either calls startPlayback at once in keep-alive mode or passes
 * StartConsumer to runOnActivity. startPlayback hands HTTP-scheme sources to HttpServerService and
 * opens all other sources with openContent, which builds a fresh player and calls prepareAsync.
 * Playback actually begins in beginPlayback, reached from onPrepared or a surface callback once
 * the player is prepared. The PlayerState field is shared by every callback and is the gate for
 * each player call, and releasePlayer always returns it to IDLE.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.util.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lib.iptv.core.text.Constants;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.control.PlayerCommand;
import ru.bellevio.android.iptv.common.player.control.PlayerMessenger;
import ru.bellevio.android.iptv.common.player.control.PositionHelper;
import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.MachineState;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.media.ChannelValidator;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.service.http.HttpServerCallbacks;
import ru.bellevio.android.iptv.common.service.http.HttpServerListener;
import ru.bellevio.android.iptv.common.service.http.HttpServerService;
import ru.bellevio.android.iptv.common.util.ConfigurationUtil;
import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.Scheduler;
import ru.bellevio.android.iptv.common.util.async.TaskQueue;

/**
 * Hardware-decoder playback controller built on MediaPlayer; also registered with
 * HttpServerCallbacks from construction until release.
 */
public class MediaPlayerEngine extends PlaybackController implements HttpServerListener {

    private static final String TAG = MediaPlayerEngine.class.getSimpleName();

    /**
     * Built in the constructor around this engine; it receives player size changes and is given
     * the surface, host, scale rate and aspect ratio.
     */
    final VideoSizeListener videoSizeListener;

    /**
     * Internal player lifecycle; getState maps it to the public PlaybackState, and isPlayerActive
     * treats PREPARED, PLAYING, PAUSED and COMPLETED as the states where player calls are allowed.
     */
    enum PlayerState {
        ERROR, IDLE, PREPARING, PREPARED, PLAYING, PAUSED, COMPLETED
    }

    private class PlayerLock {

    }

    private final PlayerLock lock = new PlayerLock();

    /**
     * Follows the surface lifecycle; params holds the start parameters stored by attachParams so
     * that a restart from surfaceCreated reuses them.
     */
    class SurfaceCallback implements SurfaceHolder.Callback {

        private PlayerStartParams params;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logState("SurfaceHolder.Callback.surfaceCreated");
            // A player that is still preparing, or prepared but not started, is rebuilt through
            // startPlayback so that openContent attaches the new surface; the stored params win
            // over the service's own start params.
            if (state == PlayerState.PREPARED || state == PlayerState.PREPARING) {
                PlaybackItem source = playbackService.getCurrentSource();
                if (source != null) {
                    startPlayback(source, params != null ? params : playbackService.getStartParams());
                }
            } else if (isPlayerActive()) {
                player.setDisplay(surfaceView.getHolder());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logState("SurfaceHolder.Callback.surfaceChanged");

            // Only a prepared player that has not started yet is started here; beginPlayback moves
            // the state to PLAYING, so later size changes do not start it again.
            if (state == PlayerState.PREPARED) {
                beginPlayback();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logState("SurfaceHolder.Callback.surfaceDestroyed");
            // Only the reference is cleared; the player keeps its old display until surfaceCreated
            // or onHostPause sets it again.
            surfaceView = null;
        }
    }

    /**
     * Handles player errors and info codes, and tracks one pending audio-track switch:
     * scheduleAudioTrack stores the action and track name, and either success or failure clears
     * them. The two fields are volatile so that a write made on one thread is visible on the
     * others.
     */
    class PlaybackListener implements MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {

        private volatile Runnable pendingAction;
        private volatile String pendingTrackName;

        /**
         * Raw getTrackInfo index of a track whose selectTrack threw, or -1 for none; startEngine
         * resets it, and selectTrackIndex skips that index.
         */
        private int badTrackIndex = -1;

        private boolean hasPendingAction() {
            return pendingAction != null;
        }

        /**
         * Releases without the activity reset step, then asks the service to stop its current
         * player.
         */
        private void restartAfterError() {
            releasePlayer(false);
            playbackService.stopCurrentPlayer();
        }

        private void reportAudioTrackFailure() {
            logState("selectAudioTrackFailed");

            pendingAction = null;
            // The failure text comes from a string resource formatted with the pending track name,
            // which is cleared right after.
            String message = context.getResources()
                    .getString(2131755473, pendingTrackName);
            pendingTrackName = null;

            // The toast is skipped only when the context is an Activity that is finishing; any
            // other context always shows it.
            if (!(context instanceof Activity activity) || !activity.isFinishing()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        public void onAudioTrackSelected(PlaybackController controller) {
            logState("selectAudioTrackSucceeded");

            // The action is read once into a local so that a concurrent clear cannot null it
            // between the check and the run.
            Runnable action = pendingAction;
            if (action != null) {
                pendingAction = null;
                pendingTrackName = null;
                action.run();
            }
        }

        /**
         * Cancels any confirmation still queued for an earlier switch, so it cannot run the new
         * action.
         */
        void scheduleAudioTrack(String trackName, Runnable action) {

            logState("selectAudioTrackStarted");

            ((PlayerMessenger) getMessenger()).cancel(PlayerCommand.FINISH_SELECT_AUDIO_TRACK);

            pendingTrackName = trackName;
            pendingAction = action;
        }

        void setBadTrack(int index) {
            badTrackIndex = index;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            logState("ErrorListener.onError " + what);

            // An error during a pending switch is reported as a failed track change and restarts
            // the player; the checks below still run, and on an already released player
            // releasePlayer only sets IDLE.
            if (hasPendingAction()) {
                reportAudioTrackFailure();
                restartAfterError();
            }

            // A server-died error after a track was marked bad restarts the player instead of
            // stopping; every other error releases fully, marks ERROR and runs the stopAction
            // given to the constructor.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && badTrackIndex != -1) {
                restartAfterError();
            } else {
                releasePlayer(true);
                state = PlayerState.ERROR;
                stopAction.run();
            }

            // Returning true tells MediaPlayer the error was handled, so the completion listener
            // is not invoked for it.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            logState("OnInfoListener.onInfo " + what);

            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START -> eventDispatcher().dispatch(PlayerEvent.Buffering);
                case MediaPlayer.MEDIA_INFO_BUFFERING_END ->
                        eventDispatcher().dispatch(PlayerEvent.VisualPlaying);
                // In keep-alive mode openContent attaches no display, so missing video is expected
                // there and is not treated as a stop.
                case MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING -> {
                    if (!playbackService.isKeepAlive()) {
                        releasePlayer(true);
                        stopAction.run();
                    }
                }
                // On the first rendered frame, a pending switch gets its confirmation posted 5000
                // ms later, which leaves time for onError or AUDIO_NOT_PLAYING to report a failure
                // first.
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    if (hasPendingAction()) {
                        logState("scheduleSelectAudioTrackSucceeded");
                        ((PlayerMessenger) getMessenger()).postDelayed(PlayerCommand.FINISH_SELECT_AUDIO_TRACK, new PlayerListenerConsumer(this), 5000L);
                    }

                    PlaybackItem source = playbackService.getCurrentSource();

                    lock.getClass();

                    visualStartConsumer.notifyVisualStarted();
                }
                // With a switch pending, silent audio counts as a failed switch and leads to a
                // restart; otherwise playback is released fully and stopped.
                case MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING -> {
                    if (hasPendingAction()) {
                        reportAudioTrackFailure();
                        restartAfterError();
                        break;
                    }

                    releasePlayer(true);
                    stopAction.run();
                }

            }

            return true;
        }
    }

    /**
     * Supplied by the creator and run after fatal errors or lost video/audio, so the owner can
     * react to the stop.
     */
    private final Runnable stopAction;

    final SurfaceCallback surfaceCallback = new SurfaceCallback();

    private final VisualStartConsumer visualStartConsumer = new VisualStartConsumer();

    /**
     * Detects that video has visibly started: it polls every 500 ms via START_VIDEO_LISTENER until
     * the player position leaves 0, and the first-frame info code calls notifyVisualStarted
     * directly.
     */
    class VisualStartConsumer implements Consumer<PlaybackController> {

        void notifyVisualStarted() {

            EventDispatcher dispatcher = eventDispatcher();
            // VisualStarted is skipped while the dispatcher is Paused, but VisualPlaying is always
            // sent, and the poll is cancelled so it stops checking.
            if (dispatcher.getState() != MachineState.Paused) {
                dispatcher.dispatch(PlayerEvent.VisualStarted);
            }

            dispatcher.dispatch(PlayerEvent.VisualPlaying);

            ((PlayerMessenger) getMessenger()).cancel(PlayerCommand.START_VIDEO_LISTENER);
        }

        @Override
        public void accept(PlaybackController ignored) {
            // A local copy is used because releasePlayer can null the field between the check and
            // the calls.
            MediaPlayer player = MediaPlayerEngine.this.player;
            if (player != null) {
                try {
                    // Position 0 means playback has not advanced yet, so the check is posted again
                    // in 500 ms; an IllegalStateException from a released player ends the polling
                    // without another post.
                    if (player.getCurrentPosition() != 0) {
                        runOnActivity(new PlayerStateConsumer(this));
                    } else {
                        ((PlayerMessenger) getMessenger()).postDelayed(PlayerCommand.START_VIDEO_LISTENER, this,
                                500L);
                    }
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    ;

    private MediaPlayer player;
    private SurfaceView surfaceView;
    private TextView subtitleView;

    /**
     * Last URI passed successfully to setDataSource; prepareDataSource compares against it to
     * decide whether MediaChanged is sent.
     */
    private Uri currentUri;

    private PlayerState state = PlayerState.IDLE;

    /**
     * ID Audio Session.
     */
    private int audioSessionId;

    /**
     * Id returned by the host when the surface callback was registered.
     */
    int subscriptionId;

    /**
     * While audioSessionId equals this value, openContent stores the new player's session id;
     * after that, each new player is given the same session.
     */
    public static final int NO_SESSION = 0;

    private final TimeProvider timeProvider = new TimeProvider();

    /**
     * Notes whether playback was waiting (PREPARING) before marking PREPARED, reports the initial
     * video size, and starts playback only in that waiting case.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            logState("OnPreparedListener.onPrepared");

            boolean playbackNotStarted = state == PlayerState.PREPARING;
            state = PlayerState.PREPARED;

            videoSizeListener.onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());

            if (playbackNotStarted) {
                beginPlayback();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);

    private final PlaybackListener errorListener = new PlaybackListener();

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = BufferingListener.INSTANCE;

    /**
     * Formats info about a track.
     *
     * @param trackCounter number of track.
     */
    private String formatTrackName(int trackCounter, MediaPlayer.TrackInfo info) {
        String language = info.getLanguage();

        if (Constants.isEmpty(language) || "und".equals(language)) {
            language = "eng";
        }

        // Track number
        StringBuilder result = new StringBuilder("Track ").append(trackCounter);

        String langString = new Locale(language).getDisplayLanguage(Locale.ENGLISH);
        if (!Constants.isEmpty(langString)) {
            result.append(" - [").append(langString).append(']');
        }

        // Track name
        return result.toString();
    }

    /**
     * The player may be queried or commanded only after preparation has finished and no error
     * occurred.
     */
    private boolean isPlayerActive() {
        return player != null &&
                state != PlayerState.ERROR
                && state != PlayerState.IDLE
                && state != PlayerState.PREPARING;
    }

    /**
     * Synchronized on this, the same monitor openContent uses. A full release also posts
     * PlayerResetConsumer to the activity. Stopped is scheduled only when a player existed, but
     * the state is always set to IDLE.
     */
    private void releasePlayer(boolean full) {
        synchronized (this) {
            if (player != null) {
                logState("releasePlayer " + full);
                if (full) {
                    runOnActivity(new PlayerResetConsumer(this));
                }
                player.reset();
                player.release();
                player = null;
                eventDispatcher().schedule(PlayerEvent.Stopped);
            }
            state = PlayerState.IDLE;
        }
    }

    /**
     * Returns an empty selection whenever the player is not active.
     */
    private TrackSelection getAudioTrackList() {
        return isPlayerActive() ? loadTracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) :
                new TrackSelection();
    }

    /**
     * Numbers only the tracks of the requested types, starting at 1, so with [video, audio, audio]
     * the audio labels use counters 1 and 2; any failure is logged and gives an empty selection.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private TrackSelection loadTracks(Integer... trackTypes) {

        List<Integer> list = Arrays.asList(trackTypes);
        int trackCounter = 0;
        try {
            MediaPlayer.TrackInfo[] infoArray = player.getTrackInfo();
            List<String> resultList = new ArrayList<>(infoArray.length);
            for (MediaPlayer.TrackInfo info : infoArray) {
                if (info != null && list.contains(info.getTrackType())) {
                    String trackName = formatTrackName(++trackCounter, info);
                    resultList.add(trackName);
                }
            }
            return new TrackSelection(resultList, -1);

        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "Error getting track info", e);
            return new TrackSelection();
        }
    }

    /**
     * disableIndex and selectIndex count only tracks of the given types, from 0, while i is the
     * raw getTrackInfo index. For example, with [video, audio, audio], selectIndex 1 selects raw
     * index 2. The returned label uses the raw index i. Null means the player is inactive, nothing
     * was selected, a bad track was skipped, or selectTrack threw.
     */
    private String selectTrackIndex(int disableIndex, int selectIndex, Integer... trackTypes) {

        if (!isPlayerActive()) {
            return null;
        }

        List<Integer> list = Arrays.asList(trackTypes);
        String trackName = null;
        try {
            MediaPlayer.TrackInfo[] trackInfos = player.getTrackInfo();
            for (int trackIndex = 0, i = 0; i < trackInfos.length; i++) {
                if (list.contains(trackInfos[i].getTrackType())) {
                    if (trackIndex == disableIndex) {
                        // A failed deselect is ignored, so selecting the new track still proceeds.
                        try {
                            player.deselectTrack(i);
                        } catch (Throwable e) {
                        }
                    } else if (trackIndex == selectIndex) {
                        // A track that threw before is never tried again; trackName stays null,
                        // and the caller reports the switch as failed.
                        if (errorListener.badTrackIndex == i) {
                            Log.w(TAG, "Skipping bad track " + i);
                        } else {
                            try {
                                player.selectTrack(i);
                                trackName = formatTrackName(i, trackInfos[i]);
                            } catch (Throwable e) {
                                // The raw index is remembered as bad so that later selections skip
                                // it and onError can restart on a server-died error.
                                errorListener.setBadTrack(i);
                            }
                        }
                    }

                    trackIndex++;
                }
            }
            return trackName;
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "Error select track", e);
        }

        return trackName;
    }

    /**
     * Applies the catch-up start seek, sends the channel's User-Agent and optional Referer
     * headers, routes the URI through the UDP proxy and starts async preparation. It returns
     * whether the URI differs from the last one: a first URI after null gives true, and an open
     * failure gives true only if a URI had been set before.
     */
    private boolean prepareDataSource(PlaybackItem source, Context context, PlayerStartParams params) {

        PlaybackItem sourceToPlay = CatchupHelper.applyStartSeek(
                source, params, ChromecastService.getInstance(context).isConnected());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", sourceToPlay.getChannel().getUserAgent());
        String referer = sourceToPlay.getChannel().getReferer();
        if (referer != null) {
            headers.put("Referer", referer);
        }

        Uri uri = CommonUtils.applyUdpProxy(context, sourceToPlay.getUri());
        boolean changed = !uri.equals(currentUri);

        try {
            player.setOnPreparedListener(preparedListener);
            player.setDataSource(context, uri, headers);
            player.prepareAsync();

            currentUri = uri;

        } catch (IOException e) {
            Log.w(TAG, "Unable to open content: " + sourceToPlay, e);
            state = PlayerState.ERROR;
            errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            changed = currentUri != null;
            currentUri = null;
        }

        return changed;
    }

    /**
     * HTTP-scheme sources are not opened here; HttpServerService gets the URI and the params under
     * "startParams", the same extra key onNewIntent reads.
     */
    private void startPlayback(PlaybackItem source, PlayerStartParams params) {


        if (ChannelValidator.isHttpScheme(source.getUri().getScheme())) {
            Intent intent = new Intent(playbackService, HttpServerService.class)
                    .setData(source.getUri())
                    .putExtra("startParams", params);
            playbackService.startService(intent);
        } else {
            logState("startPlayback");

            openContent(source, params);
            // Right after openContent the state is still PREPARING, so this beginPlayback does
            // nothing; the real start comes from onPrepared.
            beginPlayback();
        }
    }

    /**
     * Synchronized with releasePlayer. Sends a pause command broadcast, releases the old player
     * without the activity reset, then wires a new player with every listener before giving it its
     * data source.
     */
    private void openContent(PlaybackItem source, PlayerStartParams params) {
        synchronized (this) {

            logState("openContent");

            Context context = this.context;

            context.sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", "pause"));

            releasePlayer(false);

            try {
                player = new MediaPlayer();
                state = PlayerState.PREPARING;
                // Reusing the first session id keeps every later player in the same audio session.
                if (audioSessionId != NO_SESSION) {
                    player.setAudioSessionId(audioSessionId);
                } else {
                    audioSessionId = player.getAudioSessionId();
                }
                player.setOnVideoSizeChangedListener(videoSizeListener);
                player.setOnCompletionListener(completionListener);
                player.setOnErrorListener(errorListener);
                player.setOnInfoListener(errorListener);
                player.setOnBufferingUpdateListener(bufferingListener);
                if (subtitleView != null) {
                    player.setOnTimedTextListener(new TimedTextListener(this));
                }
                // Outside keep-alive mode a surface is required; a null surfaceView throws, and
                // the catch below turns that into the error path.
                if (!playbackService.isKeepAlive()) {
                    player.setDisplay(surfaceView.getHolder());
                }
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setScreenOnWhilePlaying(true);

                EventDispatcher dispatcher = eventDispatcher();

                // MediaChanged is sent only when the URI changed, so reopening the same stream
                // does not announce new media.
                if (prepareDataSource(source, context, params)) {
                    dispatcher.dispatch(PlayerEvent.MediaChanged);
                }

                // Clears the cached position and duration so the previous stream's values are not
                // reported.
                timeProvider.reset();

                dispatcher.dispatch(PlayerEvent.Opening);

                ((PlayerMessenger) getMessenger()).postDelayed(PlayerCommand.START_VIDEO_LISTENER, visualStartConsumer, 500L);

                lock.getClass();

                if (params != null && params.callback != null) {
                    params.callback.run();
                }
            } catch (Exception e) {
                Log.w(TAG, "Unable to open content: " + source, e);
                state = PlayerState.ERROR;
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void beginPlayback() {

        PlaybackItem sourceObj = playbackService.getCurrentSource();
        if (sourceObj == null) {
            return;
        }

        logState("beginPlayback");

        if (isPlayerActive()) {
            logState("playerStart");

            player.start();

            // The item's start position, in milliseconds, is narrowed to int for seekTo.
            Long startPosition = sourceObj.getPosition();
            if (startPosition != null) {
                player.seekTo(startPosition.intValue());
            }

            state = PlayerState.PLAYING;

            StreamSettings stream = sourceObj.getChannel().getStreamSettings();

            // Track -1 means choose automatically: the first audio label that contains the
            // locale's language name, in its own language or in English and lowercased, wins. For
            // German, "track 2 - [german]" matches "german".
            int trackIndex = stream.getAudioTrack();
            if (trackIndex == -1) {
                Locale locale = ConfigurationUtil.getLocale(context);
                if (locale == null) {
                    locale = Locale.getDefault();
                }

                String language = locale.getDisplayLanguage().toLowerCase();
                String english = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase();

                List<String> trackNames = getAudioTrackList().tracks;
                for (int i = 0; i < trackNames.size(); i++) {
                    String trackName = trackNames.get(i).toLowerCase();
                    if (trackName.contains(language) || trackName.contains(english)) {
                        trackIndex = i;
                        break;
                    }
                }
            }

            // A disable index of -1 matches no track, so only the selection happens.
            if (trackIndex != -1) {
                selectAudioTrack(-1, trackIndex);
            }

            int subIndex = stream.getSubtitleTrack();
            // Stored subtitle indexes count "Disable" as 0; selectSubtitleTrack shifts both
            // arguments down by one, so 0 disables nothing.
            if (subIndex != -1) {
                selectSubtitleTrack(0, subIndex);
            }

            EventDispatcher dispatcher = eventDispatcher();
            dispatcher.schedule(PlayerEvent.SeekableChanged);
            dispatcher.schedule(PlayerEvent.LengthChanged);
            dispatcher.schedule(PlayerEvent.AudioOutputAttached);
            dispatcher.schedule(PlayerEvent.SubtitleOutputAttached);
            dispatcher.schedule(PlayerEvent.VideoOutputSelected);
            dispatcher.schedule(PlayerEvent.Playing);

            // Remaining start parameters are applied only after playback has started.
            playbackService.applyStartParams();
        }
    }

    void logState(String method) {
        state.name();
    }

    /**
     * On Lollipop and later both SUBTITLE and TIMEDTEXT tracks are listed. "Disable" is prepended
     * only when at least one track exists, matching the one-place shift in selectSubtitleTrack.
     */
    private TrackSelection getSubtitleTrackList() {
        if (!isPlayerActive()) {
            return new TrackSelection();
        }

        TrackSelection result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? loadTracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                : loadTracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);

        if (result.tracks.size() > 0) {
            result.tracks.add(0, "Disable");
        }

        return result;
    }

    /**
     * Registers with HttpServerCallbacks; release unregisters.
     */
    public MediaPlayerEngine(PlaybackService service, Runnable stopAction) {
        super(service);
        logState("MediaPlayerEngine");
        this.stopAction = stopAction;
        this.videoSizeListener = new VideoSizeListener(this);
        HttpServerCallbacks.register(this);
    }

    /**
     * A failed selection resolves to FALSE at once. Otherwise a PlayerTask is handed to
     * errorListener as the pending action, wrapped in PlayerTaskRunnable, and its onRun resolves
     * TRUE; failures go through reportAudioTrackFailure instead.
     */
    @Override
    protected Promise selectAudioTrack(int disableIndex, int selectIndex) {
        String trackName = selectTrackIndex(disableIndex, selectIndex, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);

        return trackName == null
                ? scheduler.completed(Boolean.FALSE)
                : new PlayerTask(scheduler, scheduler.currentQueue()) {

            {
                errorListener.scheduleAudioTrack(trackName, new PlayerTaskRunnable(this));
            }

            public void onRun() {
                resolve(Boolean.TRUE);
            }
        };
    }

    /**
     * Menu position 0 is "Disable". Picking position 2 in ["Disable", "Track 1", "Track 2"]
     * becomes selectIndex 1, the second subtitle-type track. Position 0 becomes -1, which selects
     * nothing and runs PlayerSourceConsumer, and it still resolves to true.
     */
    @Override
    protected Promise selectSubtitleTrack(int disableIndex, int selectIndex) {
        // Index 0 - subtitles disabled.
        selectIndex--;
        disableIndex--;
        String trackName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? selectTrackIndex(disableIndex, selectIndex, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                : selectTrackIndex(disableIndex, selectIndex, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);

        boolean enabled;
        if (selectIndex == -1) {
            enabled = true;
            runOnActivity(new PlayerSourceConsumer(this));
        } else if (trackName == null) {
            enabled = false;
        } else {
            enabled = true;
        }

        return scheduler.completed(enabled);
    }

    @Override
    protected PlaybackPosition currentPosition() {
        // Returns the shared TimeProvider, which reads the live player on each call.
        return timeProvider;
    }

    @Override
    public StreamSettings.DecoderMode getPlayerType() {
        return StreamSettings.DecoderMode.HARDWARE;
    }

    public void showSubtitles(PlayerHost host) {
        if (subtitleView != null) {
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    public void hideSubtitles(PlayerHost host) {
        if (subtitleView != null) {
            subtitleView.setText(null);
            subtitleView.setVisibility(View.GONE);
        }
    }

    public void showTimedText(MediaPlayer mp, TimedText text) {
        if (subtitleView != null) {
            subtitleView.setText(text == null ? "" : text.getText());
        }
    }

    public void clearSubtitles(PlayerHost host) {
        if (subtitleView != null) {
            subtitleView.setText("");
        }
    }

    public void setSurface(SurfaceView view) {
        videoSizeListener.setSurface(view);
        surfaceView = view;
    }

    /**
     * Stores params for surfaceCreated; subscriptionId from the host is later passed to
     * bindSurface.
     */
    public void attachParams(PlayerStartParams params, PlayerHost host) {
        logState("attachParams");
        surfaceCallback.params = params;
        subscriptionId = host.setSurfaceCallback(surfaceCallback, new SurfaceConsumer(this));
    }

    public void bindSurface(PlayerHost host) {
        host.addSurfaceCallback(subscriptionId, surfaceCallback);
    }

    /**
     * COMPLETED keeps the player active, so seekInPlayer can restart playback from this state.
     */
    public void onPlaybackCompleted(MediaPlayer mp) {
        logState("onPlaybackCompleted");
        state = PlayerState.COMPLETED;
        EventDispatcher dispatcher = eventDispatcher();
        dispatcher.dispatch(PlayerEvent.EndReached);
        dispatcher.dispatch(PlayerEvent.Stopped);
    }

    /**
     * Detaches the display and stops listening to the surface, leaving surfaceView null until
     * setSurface is called again.
     */
    @Override
    public void onHostPause(boolean finishing, boolean inPip) {
        if (player != null) {
            logState("detachSurface");
            player.setDisplay(null);
            if (surfaceView != null) {
                surfaceView.getHolder().removeCallback(surfaceCallback);
                runOnActivity(new PlayerStatusConsumer(this));
                surfaceView = null;
            }
        }
    }

    /**
     * Passes StartConsumer with the service's current start params to the activity, but only while
     * a player exists.
     */
    @Override
    public void onPause() {
        if (player != null) {
            logState("attachSurface");
            PlayerStartParams params = playbackService.getStartParams();
            runOnActivity(new StartConsumer(this, params));
        }
    }

    /**
     * Takes the subtitle view from the host and hands the host to the size listener.
     */
    @Override
    public void attachHost(PlayerHost host) {
        logState("onSourceChanged");

        videoSizeListener.setHost(host);
        subtitleView = host.getInfoView();

        if (subtitleView != null) {
            runOnActivity(new PlayerStopConsumer(this));
        }
    }

    @Override
    public void setVideoParams(VideoParams params) {
    }

    /**
     * Stops playback, then clears the service's prepared source.
     */
    @Override
    public void onExit() {
        logState("onDetach");
        stop();
        playbackService.prepareSource(null);
    }

    /**
     * Full release first, then detaching the host and unregistering from HttpServerCallbacks,
     * before the base release.
     */
    @Override
    public void release() {
        logState("onDestroy");
        releasePlayer(true);
        videoSizeListener.setHost(null);
        HttpServerCallbacks.unregister(this);
        super.release();
    }

    /**
     * Detaching the host and the subtitle view leaves the player running without UI.
     */
    @Override
    public void startBackground() {
        logState("onStop");
        videoSizeListener.setHost(null);
        if (subtitleView != null) {
            runOnActivity(new PlayerPauseConsumer(this));
            subtitleView = null;
        }
    }

    @Override
    public void setScale(float rate) {
        videoSizeListener.setRate(rate);
    }

    @Override
    public void setAspectRatio(StreamSettings.AspectRatio value) {
        videoSizeListener.setAspectRatio(value);
    }

    /**
     * The position is cast to int milliseconds; a completed player is started again and reported
     * as Playing.
     */
    @Override
    protected void seekInPlayer(long position) {
        if (isPlayerActive()) {
            player.seekTo((int) position);
            if (state == PlayerState.COMPLETED) {
                player.start();
                state = PlayerState.PLAYING;
                eventDispatcher().dispatch(PlayerEvent.Playing);
            }
        }
    }

    /**
     * offset is a fraction of the maximum volume. With max 15, current 7 and offset 1/15, the
     * value becomes round(8) = 8. If the system did not apply it, the call is retried with
     * FLAG_SHOW_UI, and the actual volume is read back. The percentage 8/15 gives 53, which is
     * shown via the activity. Returns false when the player is inactive or no AudioManager exists.
     */
    @Override
    public boolean adjustVolume(float offset) {
        if (!isPlayerActive()) {
            return false;
        }

        AudioManager manager = getAudioManager();
        if (manager == null) return false;

        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        float current = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float value = Math.round(Math.min(Math.max(offset * max + current, 0), max));
        if (value != current) {
            try {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) value, 0);
                if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) != value) {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) value, AudioManager.FLAG_SHOW_UI);
                }
            } catch (SecurityException e) {
                // Ignore
            }
            value = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        int volumePercent = Math.round(100.0f * value / max);
        runOnActivity(new ActivityPositionConsumer(volumePercent));

        return true;
    }

    /**
     * Pauses only a player that is actually playing, so Paused is never scheduled twice.
     */
    @Override
    public void pause() {
        if (isPlayerActive() && player.isPlaying()) {
            player.pause();
            state = PlayerState.PAUSED;
            eventDispatcher().schedule(PlayerEvent.Paused);
        }
    }

    /**
     * Schedules the same events as beginPlayback, plus VisualPlaying whenever a display is
     * attached (outside keep-alive mode).
     */
    @Override
    public void play() {
        logState("resume");
        if (isPlayerActive()) {
            player.start();
            state = PlayerState.PLAYING;
            EventDispatcher dispatcher = eventDispatcher();
            dispatcher.schedule(PlayerEvent.SeekableChanged);
            dispatcher.schedule(PlayerEvent.LengthChanged);
            dispatcher.schedule(PlayerEvent.AudioOutputAttached);
            dispatcher.schedule(PlayerEvent.SubtitleOutputAttached);
            dispatcher.schedule(PlayerEvent.VideoOutputSelected);
            dispatcher.schedule(PlayerEvent.Playing);
            if (!playbackService.isKeepAlive()) {
                dispatcher.schedule(PlayerEvent.VisualPlaying);
            }
        }
    }

    /**
     * One step equals 1/max, so with max 15 the offset is -1/15, one system volume unit.
     */
    @Override
    public void volumeDown() {
        AudioManager manager = getAudioManager();
        if (manager != null) {
            adjustVolume(-1.f / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Override
    public void volumeUp() {
        AudioManager manager = getAudioManager();
        if (manager != null) {
            adjustVolume(1.f / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Clears the surface reference and the bad-track mark, then moves to PREPARING. Keep-alive
     * mode starts without a surface; otherwise the start goes through the activity so a surface
     * can be set up first.
     */
    @Override
    public void startEngine(PlayerStartParams params) {

        PlaybackItem source = playbackService.getCurrentSource();

        if (source == null) {
            return;
        }

        logState("play");

        surfaceView = null;

        errorListener.badTrackIndex = -1;

        state = PlayerState.PREPARING;
        if (playbackService.isKeepAlive()) {
            startPlayback(source, params);
        } else {
            runOnActivity(new StartConsumer(this, params));
        }
        runOnActivity(HardwareDecoderConsumer.INSTANCE);
    }

    /**
     * The player is released before the caller's action runs.
     */
    @Override
    public void stopThen(@NonNull Runnable stopAction) {
        logState("stop");
        releasePlayer(false);
        stopAction.run();
    }

    @Override
    protected void stopPlayer() {
        releasePlayer(false);
    }

    @Override
    protected void togglePlayer() {
        if (getState() == PlaybackState.PLAYING) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public Promise pendingPromise() {
        return scheduler.completed(getAudioTrackList());
    }

    @Override
    public Promise getCurrentStatus() {
        return scheduler.completed(getSubtitleTrackList());
    }

    /**
     * Without a player the result is IDLE. PLAYING maps to PLAYING only while the dispatcher is in
     * Playing or Showing, and to LOADING otherwise. IDLE, ERROR and COMPLETED fall back to IDLE.
     */
    @Override
    @NonNull
    public PlaybackState getState() {
        PlaybackState state = PlaybackState.IDLE;
        if (player != null) {
            state = switch (this.state) {
                case PREPARING, PREPARED -> PlaybackState.LOADING;
                case PAUSED -> PlaybackState.PAUSED;
                case PLAYING -> switch (eventDispatcher().getState()) {
                    case Playing, Showing -> PlaybackState.PLAYING;
                    default -> PlaybackState.LOADING;
                };
                default -> state;
            };
        }

        return state;
    }

    /**
     * Reopens the current channel with the intent's URI and "startParams" extra; a missing URI
     * goes through the error path instead.
     */
    @Override
    public void onNewIntent(Intent intent) {
        logState("onNewIntent");

        PlaybackItem source = playbackService.getCurrentSource();
        if (source != null) {
            logState("handleNewIntent");
            Uri uri = intent.getData();
            if (uri == null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } else {
                PlaybackItem item = new PlaybackItem(uri, source.getChannel());
                playbackService.prepareSource(item);
                openContent(item, (PlayerStartParams) intent.getParcelableExtra("startParams"));
                beginPlayback();
            }
        }
    }

    @Override
    public void initialize() {
    }

    /**
     * A promise that PlayerTaskRunnable resolves by running it.
     */
    abstract static class PlayerTask extends Promise {

        PlayerTask(Scheduler scheduler, TaskQueue queue) {
            super(scheduler, queue);
        }

        abstract void onRun();

        void execute() {
            onRun();
        }
    }

    /**
     * For playback state.
     */
    private class TimeProvider implements PlaybackPosition {

        private long position = -1;
        private long duration = -1;

        @Override
        public boolean isSeekable() {
            return PositionHelper.isSeekable(this);
        }

        public void reset() {
            position = duration = -1;
        }

        @Override
        public long getDuration() {
            if (isPlayerActive()) {
                try {
                    int newDuration = player.getDuration();
                    if (newDuration > 0) {
                        duration = newDuration;
                    }

                } catch (Exception ignored) {
                }
            }

            return duration;
        }

        @Override
        public long getPosition() {
            if (isPlayerActive()) {
                try {
                    int newPosition = player.getCurrentPosition();
                    if (newPosition > 0) {
                        position = newPosition;
                    }
                } catch (Exception ignored) {
                }
            }

            return position;
        }
    }
}
