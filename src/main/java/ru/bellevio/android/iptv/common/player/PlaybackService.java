/*
 * Android bound service that keeps one PlaybackController in its player field and swaps it between
 * a MediaPlayerEngine, a VlcPlaybackController and a CastPlayer. The choice depends on the current
 * item's decoder mode and on whether a Chromecast session is connected. The host activity reports
 * its lifecycle through the onActivity* methods, and the inner ScreenReceiver turns these into
 * PlayerCommand messages on the player's messenger. Before a player is reset, startParams takes a
 * snapshot of its position and paused state, which applyStartParams or clearStartParams uses up
 * once. Switches and restarts all cancel the seek, then cancel pending cancelable commands, then
 * call resetAndStopThen with a start task, while stateListeners events drive audio focus and the
 * notification.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import epg.core.model.program.ProgramInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.SessionManagerListenerAdapter;
import ru.bellevio.android.iptv.common.chromecast.actions.CastPlayer;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.control.PlayerCommand;
import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.event.PlayerEventWaiter;
import ru.bellevio.android.iptv.common.player.libvlc.ChromecastConnector;
import ru.bellevio.android.iptv.common.player.libvlc.StartParamsConsumer;
import ru.bellevio.android.iptv.common.player.libvlc.VlcPlaybackController;
import ru.bellevio.android.iptv.common.player.mediaplayer.MediaPlayerEngine;
import ru.bellevio.android.iptv.common.player.progress.CatchupProgress;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.ChannelValidator;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.ConfigurationUtil;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener,
                                                        PlayerEventListener {

    /**
     * Commands accepted by onStartCommand; the intent action must equal a constant name exactly,
     * because Action.valueOf runs before the try block and throws for any other non-null string.
     */
    public enum Action {
        PLAY,
        PAUSE,
        STOP,

        PREV,
        NEXT
    }

    /**
     * Message code of the first message sent to the playback looper in onCreate.
     */
    public static final int DEFAULT_FLAGS = 0;

    private static final String TAG = PlaybackService.class.getSimpleName();

    /**
     * One background thread shared by every instance of the service; it is started in the static
     * initializer, so getPlaybackLooper is never called on an unstarted thread.
     */
    private static final HandlerThread backgroundThread = new HandlerThread("PlaybackBackgroundThread");
    public static Looper getPlaybackLooper() {return backgroundThread.getLooper();}

    /**
     * Filter that mediaQueueChanged hands to applyCastMedia, whereas checkCastMedia and
     * startCastPlayer build their filters from the service or the current item.
     */
    private static final com.google.android.gms.common.util.Predicate playerFilter = AlwaysTruePredicate.INSTANCE;

    static {
        backgroundThread.start();
    }

    /**
     * Current host; volatile so reads from other threads see the latest attach or clear, and
     * methods copy it into a local before the null check so a concurrent clear cannot null a
     * reference that was already checked.
     */
    volatile PlayerHost activity;
    /**
     * Active player, null until getPlayer, handleMessage or another selectPlayer path creates it;
     * it is replaced only through setPlayer, and methods that read this field directly assume it
     * already exists.
     */
    PlaybackController player;

    PlaybackNotifier notifier;

    private AudioManager audioManager;
    private PlayerStartParams startParams;
    /**
     * Set by markStopped and cleared in onActivityResume; while it is set, updateStartParams
     * captures nothing and handlePause does not enter picture-in-picture.
     */
    boolean stoppedByUser;

    private Handler mainHandler;

    /**
     * Event bus for player events; onCreate registers the service itself and a NextChannelListener
     * on it.
     */
    final EventDispatcher stateListeners = new EventDispatcher();

    public EventDispatcher getEventDispatcher() {
        return stateListeners;
    }

    @Nullable
    public PlaybackItem getCurrentSource() {
        return PlaybackManager.getInstance().getCurrentChannel();
    }

    /**
     * Creates the player for the current decoder mode on first use; synchronized on the service
     * like handleMessage, so lazy creation here and a switch from the background looper do not
     * interleave.
     */
    @NonNull
    public PlaybackController getPlayer() {
        synchronized(this) {
            if (player == null) {
                switchToCurrentType();
            }
            return player;
        }
    }

    public PlayerStartParams getStartParams() {
        return startParams;
    }

    /**
     * Reads the field rather than calling getPlayer, so a player must already exist.
     */
    public PlaybackPosition getProgress() {
        return player.getPlaybackPosition();
    }

    /**
     * When false, onUnbind stops the player and the service unless a cast session is connected;
     * the STOP action and finishIfNotVisible clear it.
     */
    final AtomicBoolean keepAlive = new AtomicBoolean();

    public boolean isKeepAlive() {
        return keepAlive.get();
    }

    /**
     * True only while a cast session is connected and the active player is a VLC controller that
     * is not stopped.
     */
    public boolean isCastingVlc() {
        return ChromecastService.getInstance(this).isConnected() &&
                (player instanceof VlcPlaybackController) &&
                !player.isStopped();
    }

    /**
     * Registered in onCreate for screen broadcasts, and also used as the dispatcher for the host's
     * lifecycle callbacks.
     */
    private final ScreenReceiver screenReceiver = new ScreenReceiver();

    /**
     * Detects screen status
     */
    class ScreenReceiver extends BroadcastReceiver {
        final PlaybackService service = PlaybackService.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only screen-on is handled here, and only when the host is in picture-in-picture: the
            // player resumes from where it is, and the saved start parameters are dropped so they
            // are not applied again.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                final PlayerHost activity = PlaybackService.this.activity;
                if (activity != null && activity.isInPictureInPictureMode()) {
                    PlaybackController player = getPlayer();

                    player.onScreenOn();
                    player.play();

                    PlaybackService.this.clearStartParams();
                }
            }
        }

        /**
         * Drops events from an activity that is no longer the attached one; otherwise the command
         * is executed or queued on the player's messenger with a result consumer tied to the same
         * activity.
         */
        private void dispatchActivityEvent(final PlayerHost activity,
                                           final PlayerCommand command,
                                           Consumer callback) {
            if (activity != PlaybackService.this.activity) {
                return;
            }

            getPlayer().messenger.executeOrPost(command, new FilteredResultConsumer(this, activity, callback));
        }

        /**
         * Ignores a stale activity; otherwise it detaches the player from the host, discards start
         * parameters and clears the reference, so withActivity and runOnActivity then skip the
         * activity or fall back to the main thread.
         */
        public void handleDestroy(PlayerHost activity) {
            if (activity != PlaybackService.this.activity) {
                return;
            }

            player.detachHost();

            PlaybackService.this.clearStartParams();
            PlaybackService.this.activity = null;
        }

        public void handlePause(PlayerHost activity) {
            /*
             * If not casting and picture in picture is the background mode, use PiP.
             */
            if (!ChromecastService.getInstance(PlaybackService.this).isConnected() &&
                    AppPreferences.getInstance(PlaybackService.this)
                            .getBackgroundPlayType() == AppPreferences.BackgroundPlayType.PICTURE_IN_PICTURE &&
                    !activity.isInPictureInPictureMode() && !stoppedByUser) {
                minimizeActivity();
            } else {
                // Every other case, including a connected cast session or an explicit user stop,
                // sends the pause command with an AutoStopConsumer instead of minimizing.
                dispatchActivityEvent(activity, PlayerCommand.ACTIVITY_PAUSE, new AutoStopConsumer(this, activity));
            }
        }

        public void handleResume(PlayerHost activity) {
            dispatchActivityEvent(activity, PlayerCommand.ACTIVITY_RESUME, new AutoResumeConsumer(this));
        }

        public void handleStart(PlayerHost activity) {
            dispatchActivityEvent(activity, PlayerCommand.ACTIVITY_START, new PlaybackStateConsumer(this));
        }

        public void handleStop(PlayerHost activity) {
            dispatchActivityEvent(activity, PlayerCommand.ACTIVITY_STOP, new ModeChangeConsumer(this, activity));
        }
    }

    /**
     * Stops the current player and then runs PlaybackStartTask with the given mode and the saved
     * startParams; cancelSeek and cancelAllCancelable come first so no queued seek or command runs
     * against the player being reset.
     */
    static void restartPlayback(PlaybackService service, DecoderMode mode, boolean notifyActivity) {
        PlayerStartParams startParams = service.startParams;
        final PlaybackController player = service.player;
        PlaybackStartTask task = new PlaybackStartTask(service, mode, notifyActivity, startParams);
        player.cancelSeek();
        player.messenger.cancelAllCancelable();
        player.resetAndStopThen(task);
    }

    static boolean hasActivity(PlaybackService service) {
        return service.activity != null;
    }

    /**
     * Same reset sequence as restartPlayback, but the follow-up task is PlaybackServiceStartTask,
     * used when no activity is attached.
     */
    static void startPlaying(PlaybackService service, PlayerStartParams startParams) {
        final PlaybackController player = service.player;
        PlaybackServiceStartTask task = new PlaybackServiceStartTask(service, startParams);
        player.cancelSeek();
        player.messenger.cancelAllCancelable();
        player.resetAndStopThen(task);
    }

    /**
     * The previous player is stopped only if a source is current, then detached and released
     * before the new one is initialized, so the old and new players never share the host here. The
     * new player is attached only to a live, non-finishing activity, and the field is assigned
     * last.
     */
    private void setPlayer(PlaybackController player) {
        PlaybackController previousPlayer = this.player;
        if (previousPlayer != null) {
            if (getCurrentSource() != null) {
                previousPlayer.stop();
            }
            previousPlayer.detachHost();
            previousPlayer.release();
        }

        player.initialize();

        final PlayerHost activity = this.activity;
        if (activity != null && !activity.isFinishing()) {
            player.attachHost(activity);
        }

        this.player = player;

        AppLogger.getInstance().logMessage("playback", player.getClass().getSimpleName());
    }

    /**
     * When another activity was attached, its pending cancelable commands are dropped and it is
     * torn down through handleDestroy before the new reference is stored; getPlayer may create the
     * player at this point.
     */
    public void attachActivity(PlayerHost activity) {
        ScreenReceiver activityReceiver = screenReceiver;
        if (this.activity != null) {
            getPlayer().messenger.cancelAllCancelable();
            activityReceiver.handleDestroy(this.activity);
        }
        this.activity = activity;
        getPlayer().attachHost(activity);
    }

    public void onActivityDestroy(PlayerHost activity) {
        screenReceiver.handleDestroy(activity);
    }

    /**
     * The pause policy in handlePause runs before the player's own onHostPause sees the finishing
     * and picture-in-picture flags.
     */
    public void onActivityPause(PlayerHost activity) {
        screenReceiver.handlePause(activity);
        player.onHostPause(activity.isFinishing(), activity.isInPictureInPictureMode());
    }

    public void onActivityResume(PlayerHost activity) {
        // A resumed activity cancels an earlier user stop, so start-parameter capture and
        // picture-in-picture work again.
        stoppedByUser = false;
        screenReceiver.handleResume(activity);
    }

    public void onActivityStart(PlayerHost activity) {
        screenReceiver.handleStart(activity);
    }

    /**
     * Saves the current channel's number and playlist id to preferences before ACTIVITY_STOP is
     * dispatched; nothing is saved when no item is current.
     */
    public void onActivityStop(PlayerHost activity) {
        player.onHostStop(activity.isFinishing(), activity.isInPictureInPictureMode());
        PlaybackItem item = getCurrentSource();
        if (item != null) {
            Channel channel = item.getChannel();
            AppPreferences prefs = AppPreferences.getInstance(PlaybackService.this);
            prefs.savePreviousChannel(channel.getNumber(), channel.getPlaylistId());
        }

        screenReceiver.handleStop(activity);
    }

    /**
     * Returns true when a player of a different class was installed.
     */
    private boolean switchToCurrentType() {
        return selectPlayer(resolvePlayerType(), false);
    }

    /**
     * The current item resolves its own decoder mode; the global hardware acceleration preference
     * is used only when no item is current.
     */
    private DecoderMode resolvePlayerType() {
        PlaybackItem item = getCurrentSource();

        DecoderMode decoderMode = item != null ? item.resolveDecoderMode(this) :
                AppPreferences.getInstance(this).getHardwareAccelerationMode();

        return decoderMode;
    }

    /**
     * Matches the exact class, so any other class in the field, including a subclass, is replaced;
     * it returns either the newly installed or the existing VLC controller.
     */
    private VlcPlaybackController getLibVlcPlayer() {
        if (player == null || !VlcPlaybackController.class.equals(player.getClass())) {
            VlcPlaybackController player = new VlcPlaybackController(this);
            setPlayer(player);
            return player;
        } else {
            return (VlcPlaybackController) this.player;
        }
    }

    /**
     * Its run moves playback onto a VLC controller and carries over the position and paused state
     * of the player it replaces; CastDeviceListener extends it for the cast path.
     */
    class StartPlaybackRunnable implements Runnable {
        private final boolean notifyActivity;

        StartPlaybackRunnable(boolean notifyActivity) {
            this.notifyActivity = notifyActivity;
        }

        @Override
        public void run() {
            // The snapshot must be taken here, because getLibVlcPlayer releases the outgoing
            // player through setPlayer.
            updateStartParams();
            VlcPlaybackController player = getLibVlcPlayer();
            PlayerStartParams startParams = PlaybackService.this.startParams;
            player.messenger.executeOrPost(PlayerCommand.ACQUIRE_AND_START, new StartParamsConsumer(player, startParams));

            PlaybackItem item = getCurrentSource();
            // When the VLC player reports Playing, the mode it detected is stored as the channel's
            // codec. This happens only if it is still the active player and the same item is
            // current, and the activity hears about it only when notifyActivity is set.
            new PlayerEventWaiter(PlaybackService.this.player.eventDispatcher(), PlayerEvent.Playing) {
                @Override
                protected void onEvent() {
                    if (PlaybackService.this.player instanceof VlcPlaybackController &&
                            getCurrentSource() == item) {

                        DecoderMode mode =
                                ((VlcPlaybackController) PlaybackService.this.player).getPlayerType();
                        if (mode != null) {
                            applyCodec(mode);
                            if (notifyActivity) {
                                withActivityOnUi(new PlaybackErrorToastConsumer(PlaybackService.this));
                            }
                        }
                    }
                }
            };

        }
    }

    /**
     * Writes only the fields that carry information and returns whether any were written, so
     * callers can keep an earlier snapshot when nothing was captured. Example: a non-live stream
     * at 90000 ms in state ordinal 2 yields position 90000 and paused true, and returns true.
     */
    private boolean readStartParams(PlayerStartParams startParams) {
        boolean hasStartParam = false;

        // Save player state and relative position.
        PlaybackPosition progress = getProgress();
        // Live streams report -1, so no position is kept for them even though progress was read.
        long position = getPlayer().isLive() ? -1 : progress.getPosition();

        if (position > 0) {
            hasStartParam = true;
            startParams.position = position;
        }
        // Values are the ordinals of PlaybackController.PlaybackState.
        switch(player.getState().ordinal()) {
            case 1:
            case 3:
                startParams.paused = false;
                hasStartParam = true;
                break;
            case 2:
                startParams.paused = true;
                hasStartParam = true;
                break;
        }

        return hasStartParam;
    }

    /**
     * Replaces startParams only when the user has not stopped and the snapshot captured something;
     * otherwise the previous value stays.
     */
    public void updateStartParams() {
        if (!stoppedByUser) {
            PlayerStartParams startParams = new PlayerStartParams();
            if (readStartParams(startParams)) {
                this.startParams = startParams;
            }
        }
    }


    /**
     * Focus is requested and abandoned only when not casting. For ordinal 6 the start parameters
     * are dropped, and focus is abandoned only while audioFocusState is empty, so a recorded loss
     * keeps focus pending for onAudioFocusChange to resume.
     */
    @Override
    public void onPlayerEvent(PlayerEvent event) {
        // Manage AudioFocus; values are the ordinals of PlayerEvent.
        switch(event.ordinal()) {
            case 4:
                if (audioManager != null && !ChromecastService.getInstance(this).isConnected()) {
                    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                break;
            case 6:
                startParams = null;
                if (audioFocusState.get() != null) {
                    break;
                }
                //fall through
            case 9:
            case 14:
                if (audioManager != null && !ChromecastService.getInstance(this).isConnected()) {
                    audioManager.abandonAudioFocus(this);
                }
                break;
        }

        // This switch is separate from the audio-focus one above, and each listed event refreshes
        // the notification.
        switch(event.ordinal()) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
                notifier.requestUpdate();
        }
    }

    /**
     * Null when no focus loss is pending; otherwise a Boolean recording whether the player was
     * playing when focus was lost, which the next gain reads to decide whether to resume.
     */
    private final AtomicReference audioFocusState = new AtomicReference(null);

    /**
     * Does nothing while a cast session is connected.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (ChromecastService.getInstance(this).isConnected()) {
            return;
        }

        // AudioManager gain constants are positive and loss constants negative, so the sign alone
        // separates them; a gain resumes only if playback was running at the loss, then clears the
        // record.
        if (focusChange > 0) {
            // resume playback
            if (Boolean.TRUE.equals(audioFocusState.get())) {
                player.play();
            }
            audioFocusState.set(null);
        } else {
            boolean playing = player.isPlaying();
            audioFocusState.set(playing);
            if (playing) {
                // && binds tighter than ||, so a permanent loss on VLC or any loss on a live
                // stream restarts the player, and everything else pauses. Example: a live stream
                // on MediaPlayerEngine losing focus transiently (-2) restarts rather than pauses.
                if (player instanceof VlcPlaybackController && focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                    player.isLive()) {
                    restartPlayer();
                } else {
                    player.pause();
                }
            }
        }

    }

    /**
     * Follows the current program so the Flussonic program watcher moves with it.
     */
    private final Observer channelObserver = new TvgChangeObserver();

    private final CastMediaCallback castMediaCallback = new CastMediaCallback();

    @Override
    public IBinder onBind(Intent intent) {
        return new PlaybackBinder();
    }

    /**
     * mainHandler is bound to the thread running onCreate, which is the looper runOnMainThread
     * compares against and posts to; the first message goes to the background looper with a
     * callback bound to this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler();
        Handler h = new Handler(getPlaybackLooper(), new MessageHandlerCallback(this));
        h.sendEmptyMessage(DEFAULT_FLAGS);

        ChromecastService.getInstance(this).addListener(castSessionListener, true);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notifier = new PlaybackNotifier(this);

        stateListeners.addListener(this);
        stateListeners.addListener(new NextChannelListener());
        PlaybackManager.getInstance().getCurrentProgram().addObserver(channelObserver);

        IntentFilter screenActionsFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenActionsFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenActionsFilter);
    }

    /**
     * onChanged(null) after removeObserver detaches the inner Flussonic observer from the last
     * program, which removing the outer observer alone would leave attached.
     */
    @Override
    public void onDestroy() {
        ChromecastService.getInstance(this).removeListener(castSessionListener);
        player.stop();
        player.release();
        notifier.dismiss();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        PlaybackManager.getInstance().getCurrentProgram().removeObserver(channelObserver);
        channelObserver.onChanged(null);

        unregisterReceiver(screenReceiver);

        super.onDestroy();
    }

    /**
     * Applies the configuration through ConfigurationUtil.wrapContext before the service's base
     * context is set.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Configuration config = base.getResources().getConfiguration();
        super.attachBaseContext(ConfigurationUtil.wrapContext(base, config));
    }

    /**
     * The player is selected first so the parameters are stored and started on the player that
     * will actually run them.
     */
    public void startWith(final DecoderMode codec, boolean notifyActivity, PlayerStartParams startParams) {
        selectPlayer(codec, notifyActivity);
        this.startParams = startParams;
        player.start(startParams);
    }

    /**
     * Returns START_NOT_STICKY, so the system does not recreate the service after killing it;
     * exceptions thrown while handling a recognised action are logged rather than propagated.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Action action;
        if (intent != null) {
            String actionName = intent.getAction();
            action = actionName != null ? Action.valueOf(actionName) : null;
        } else {
            action = null;
        }

        final String id = action != null ? action.name() : "N/A";
        String.format("Id: [%s]. startId: [%d]", id, startId);

        if (action != null) {
            try {
                switch (action) {
                    // keepAlive is cleared before stopping, so a later unbind also stops the
                    // service.
                    case STOP:
                        if (activity != null) {
                            activity.finish();
                        }

                        keepAlive.set(false);
                        player.stop();
                        break;
                    case PAUSE:
                        player.pause();
                        break;
                    case PLAY:
                        player.play();
                        break;
                    case PREV:
                    case NEXT:
                        // A null adjacent channel does nothing, because playSource returns early
                        // on null.
                        Channel channel = PlaybackManager.getInstance()
                                .getAdjacentChannel(action == Action.NEXT);

                        playSource(channel);
                        break;
                    default:
                        break;
                }
            } catch (Exception errorStart) {
                AppLogger.getInstance().logError(TAG, "onStartCommand", errorStart);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning false means onRebind is not called when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // If not background playing stop service
        if (!keepAlive.get() && !ChromecastService.getInstance(this).isConnected()) {
            player.stop();
            stopSelf();
        }

        return false;
    }

    /**
     * Any message re-resolves the player for the current item; it always reports the message as
     * handled.
     */
    public boolean handleMessage(Message message) {
        synchronized (this) {
            switchToCurrentType();
            return true;
        }
    }

    /**
     * Connected cast with HARDWARE or AUTO uses a CastPlayer, connected cast with any other mode
     * uses VLC, no cast with HARDWARE or AUTO uses MediaPlayerEngine, and anything else uses VLC.
     * It returns true only when a new player was installed. Example: not casting, mode AUTO,
     * active VLC player, so a MediaPlayerEngine is installed and true is returned.
     */
    private boolean selectPlayer(final DecoderMode codec, boolean notifyActivity) {
        if (ChromecastService.getInstance(this).isConnected()) {
            if (codec == DecoderMode.HARDWARE || codec == DecoderMode.AUTO) {
                CastDeviceListener castDeviceListener = new CastDeviceListener(notifyActivity);
                if (player != null && CastPlayer.class.equals(player.getClass())) {
                    return false;
                }

                setPlayer(new CastPlayer(this, castDeviceListener));
                return true;
            } else {
                PlaybackController previousPlayer = player;
                return getLibVlcPlayer() != previousPlayer;
            }
        } else if (codec == DecoderMode.HARDWARE || codec == DecoderMode.AUTO) {
            StartPlaybackRunnable mediaPlayerRunnable = new StartPlaybackRunnable(notifyActivity);
            if (player == null || !MediaPlayerEngine.class.equals(player.getClass())) {
                MediaPlayerEngine player = new MediaPlayerEngine(this, mediaPlayerRunnable);
                setPlayer(player);
                return true;
            } else {
                return false;
            }
        } else {
            PlaybackController previousPlayer = player;
            return getLibVlcPlayer() != previousPlayer;
        }
    }

    /**
     * Uses up startParams once: returns without them and clears them at the end. A positive
     * position on a playing player seeks only when a length is known, from the catchup program
     * first and then the player's duration; otherwise the position goes to the item for its next
     * start.
     */
    public void applyStartParams() {
        PlayerStartParams startParams = this.startParams;
        if (startParams == null) {
            return;
        }

        PlaybackController player = getPlayer();
        PlaybackController.PlaybackState playbackState = null;

        if (startParams.position > 0) {
            final PlaybackController.PlaybackState state = player.getState();

            if (state == PlaybackController.PlaybackState.PLAYING) {
                ChannelCurrentProgram currentProgram = (ChannelCurrentProgram) PlaybackManager.getInstance()
                        .getCurrentProgram().getValue();
                long length = 0L;
                if (currentProgram != null) {
                    CatchupOptions catchupOptions = currentProgram.getStartingCatchupOptions();

                    if (catchupOptions != null) {
                        length = catchupOptions.getProgram().getLength();
                    }
                }

                if (length == 0) {
                    length = getProgress().getDuration();
                }

                if (length > 0) {
                    // The current wall-clock time is passed to startSeek together with the target
                    // position.
                    long offset = System.currentTimeMillis();
                    player.startSeek(startParams.position, offset);
                }
             } else {
                PlaybackItem item = getCurrentSource();

                if (item != null) {
                    item.setStartPosition(startParams.position);
                }
            }

            // The state read before seeking is reused below, so the pause or play decision does
            // not see a state changed by the seek.
            playbackState = state;
        }

        // With a paused flag, a playing player is paused when the flag is true, and a player that
        // is neither playing nor loading is told to play.
        if (startParams.paused != null) {
            if (playbackState == null) {
                playbackState = player.getState();
            }

            if (startParams.paused && playbackState == PlaybackController.PlaybackState.PLAYING) {
                player.pause();
            } else if (playbackState != PlaybackController.PlaybackState.PLAYING) {
                if (playbackState != PlaybackController.PlaybackState.LOADING) {
                    player.play();
                }
            }
        }

        this.startParams = null;
    }

    /**
     * Runs inline when already on the main looper, otherwise posts to mainHandler.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Snapshots the start parameters from the current player, then resets it and runs
     * PlaybackStartTask with the given mode and activity notification turned on.
     */
    public void switchSource(DecoderMode mode, PlaybackController player) {
        updateStartParams();
        PlayerStartParams startParams = this.startParams;
        PlaybackController currentPlayer = this.player;
        PlaybackStartTask task = new PlaybackStartTask(this, mode, true, startParams);

        currentPlayer.cancelSeek();
        currentPlayer.messenger.cancelAllCancelable();
        currentPlayer.resetAndStopThen(task);
    }

    /**
     * Writes the current item into the activity's intent, adjusted by CatchupHelper for the saved
     * start point and the cast state. The PlayerHost is cast to Activity, so the host must be an
     * Activity.
     */
    public void updateActivityIntent() {
        updateStartParams();

        final PlayerHost activity = this.activity;
        if (activity != null) {
            PlaybackItem channel = getCurrentSource();
            if (channel != null) {
                channel = CatchupHelper.applyStartSeek(channel, startParams,
                        ChromecastService.getInstance(this).isConnected());

                Activity a = (Activity) activity;
                Intent intent = a.getIntent();
                channel.writeTo(intent);

                a.setIntent(intent);
            }
        }
    }

    /**
     * Called on audio focus loss as well; it refreshes the intent and start parameters, then
     * resets the player into PlaybackServiceStartTask.
     */
    public void restartPlayer() {
        updateActivityIntent();
        PlayerStartParams startParams = this.startParams;
        PlaybackController player = this.player;
        PlaybackServiceStartTask task = new PlaybackServiceStartTask(this, startParams);

        player.cancelSeek();
        player.messenger.cancelAllCancelable();
        player.resetAndStopThen(task);
    }

    /**
     * Cancels pending adoption of cast receiver media first, so a later media queue callback
     * cannot override the item chosen here; the notification refreshes only when the manager
     * reports a new item.
     */
    public boolean prepareSource(PlaybackItem item) {
        castMediaCallback.cancel();
        boolean newItem = PlaybackManager.getInstance().setCurrentChannel(this, item);
        if (newItem) {
            notifier.requestUpdate();
        }

        return newItem;
    }

    /**
     * Skips the restart and returns false when neither the item nor the player changed, the
     * channel is not temporary and the player is playing or paused. Example: picking the channel
     * already playing with updateVlc false returns false. A callback is wrapped into a copy of the
     * start parameters.
     */
    public boolean startSource(@NonNull PlaybackItem item, boolean updateVlc,
                               Runnable callback) {
        boolean newSource = prepareSource(item);

        boolean playerChanged = false;
        if (updateVlc) {
            playerChanged = switchToCurrentType();
        }

        if (!newSource && !playerChanged && !item.getChannel().isTemporary()) {
            PlaybackController.PlaybackState playbackState = player.getState();
            if (playbackState == PlaybackController.PlaybackState.PLAYING ||
                playbackState == PlaybackController.PlaybackState.PAUSED) {

                return false;
            }
        }

        PlayerStartParams params = startParams;
        if (callback != null) {
            params = new PlayerStartParams(params, callback);
        }
        player.start(params);

        return true;
    }

    /**
     * Also drops saved start parameters and signals onExit to the player, so nothing is resumed
     * later.
     */
    public void markStopped() {
        stoppedByUser = true;
        startParams = null;
        player.onExit();
    }

    /** The user stopped playback: nothing is saved for a later resume. */
    public void stop() {
        markStopped();
        getPlayer().stop();
    }

    /** Plays the current source again from its start. */
    public void repeatSession() {
        PlaybackItem item = getCurrentSource();
        PlaybackController player = this.player;
        if (item != null) {
            item.setStartPosition(0);
            player.resetAndStopThen(() -> player.start(new PlayerStartParams()));
        }
    }

    /** Kept alive in the background with nothing playing. */
    public boolean isIdle() {
        return keepAlive.get() && getPlayer().isStopped();
    }

    /** Loading, playing or paused. */
    public boolean isPlaybackActive() {
        return !getPlayer().isStopped();
    }

    /**
     * Only without a configuration change, on Lollipop or newer, and when the activity is below
     * STARTED: background play is disabled, playback stops, the activity finishes and the
     * notification refreshes.
     */
    public void finishIfNotVisible(boolean configChanges, final VideoActivity activity) {
        if (!configChanges && !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            keepAlive.set(false);
            PlaybackController player = getPlayer();
            player.stop();
            activity.finish();
            notifier.requestUpdate();
        }
    }

    /**
     * Calls onPlayerReady only when the host exists and is not already in picture-in-picture;
     * handlePause uses this as its picture-in-picture path.
     */
    public void minimizeActivity() {
        final PlayerHost activity = this.activity;
        if (activity != null && !activity.isInPictureInPictureMode()) {
            activity.onPlayerReady();
        }
    }

    /**
     * On EndReached during a catchup session that is not standalone and is Flussonic or imported
     * as XTREAM_CODES or APPEND, it plays the current program's next channel; a null next channel
     * ends the chain.
     */
    private class NextChannelListener implements PlayerEventListener {
        @Override
        public void onPlayerEvent(PlayerEvent event) {
            if (event != PlayerEvent.EndReached) {
                return;
            }

            ChannelCurrentProgram currentProgram =
                    (ChannelCurrentProgram) PlaybackManager.getInstance().getCurrentProgram().getValue();
            if (currentProgram == null) {
                return;
            }

            CatchupOptions startingOptions = currentProgram.getStartingCatchupOptions();
            if (startingOptions == null || startingOptions.isStandalone()) {
                return;
            }

            if (startingOptions.isFlussonic() ||
                startingOptions.getImportMode() == ImportMode.XTREAM_CODES ||
                startingOptions.getImportMode() == ImportMode.APPEND) {

                Channel next = currentProgram.getNextChannel();
                if (next != null) {
                    playSource(next);
                }
            }
        }
    }

    /**
     * Moves the inner observer from the previous program to the new one; a null value, as sent by
     * onDestroy, only detaches.
     */
    class TvgChangeObserver implements Observer {
        private ChannelCurrentProgram currentProgram;

        @Override
        public void onChanged(Object o) {
            final ChannelCurrentProgram newProgram = (ChannelCurrentProgram) o;
            ChannelCurrentProgram currentProgram = this.currentProgram;

            if (currentProgram != null) {
                currentProgram.removeObserver(flussonicObserver);
            }

            this.currentProgram = newProgram;

            if (newProgram != null) {
                newProgram.addObserver(flussonicObserver);
            }
        }

        /**
         * During a non-live Flussonic catchup, a change to a real program with a different id
         * fires EndReached. If the current item is still the same afterwards (NextChannelListener
         * may have switched it), playback restarts through PlaybackStarter with the same catchup
         * options.
         */
        private final Observer flussonicObserver = new Observer() {
            @Override
            public void onChanged(Object obj) {
                final ProgramInfo programInfo = (ProgramInfo) obj;

                if (programInfo == null || CatchupProgress.isPlaceholderProgram(PlaybackService.this, programInfo)) {
                    return;
                }

                try {
                    PlaybackItem item = PlaybackManager.getInstance().getCurrentChannel();
                    // currentProgram is the enclosing observer's field, the program this observer
                    // is attached to.
                    CatchupOptions options = currentProgram.getStartingCatchupOptions();
                    if (options != null && options.isFlussonic() &&
                        options.getProgram().getProgramId() != programInfo.getProgramId()) {
                        if (!getPlayer().isLive()) {
                            getPlayer().eventDispatcher().dispatch(PlayerEvent.EndReached);
                            if (item == PlaybackManager.getInstance().getCurrentChannel()) {
                                PlaybackController player = getPlayer();
                                PlaybackStarter task = new PlaybackStarter(PlaybackService.this, options);
                                player.cancelSeek();
                                player.messenger.cancelAllCancelable();
                                player.resetAndStopThen(task);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.getInstance().logError(TAG, "Error stopping flussonic", e);
                }
            }
        };
    }

    /**
     * Binder that gives clients the service instance.
     */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * With a live activity the runnable runs inline on the caller's thread; otherwise it runs on
     * the main thread.
     */
    public void runWhenReady(Runnable runnable) {
        final PlayerHost activity = this.activity;
        if (activity != null && !activity.isFinishing()) {
            runnable.run();
        } else {
            runOnMainThread(runnable);
        }
    }

    /**
     * With a live activity the runnable is wrapped in RunWhenReadyRunnable on the activity's UI
     * thread; otherwise it runs on the main thread.
     */
    public void runOnActivity(Runnable runnable) {
        final PlayerHost activity = this.activity;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new RunWhenReadyRunnable(this, runnable));
        } else {
            runOnMainThread(runnable);
        }
    }

    /**
     * Cast and local modes are stored separately and nothing happens when the mode is unchanged.
     * Non-temporary channels also persist it under "chromecast_codec" or "codec", and the activity
     * is then updated through VideoActivityShowConsumer.
     */
    private void applyCodec(final DecoderMode mode) {
        PlaybackItem item = getCurrentSource();
        if (item == null) {
            return;
        }

        boolean isCast = ChromecastService.getInstance(this).isConnected();

        final StreamSettings streamSettings = item.getChannel().getStreamSettings();
        if (streamSettings.getDecoderMode(isCast) == mode) {
            return;
        }

        streamSettings.setDecoderMode(mode, isCast);

        if (!item.getChannel().isTemporary()) {
            String property = isCast ? "chromecast_codec" : "codec";
            DatabaseWriter databaseWriter = new DatabaseWriter(this);
            databaseWriter.updateChannelProperty(item.getChannel().getKey(), property, mode.getValue());
        }

        withActivityOnUi(new VideoActivityShowConsumer(mode));
    }

    /**
     * With useVlc the codec toggle is posted 100 ms later; otherwise Error then Stopped are
     * dispatched. A null useVlc throws on unboxing.
     */
    public void toggleCodec(DecoderMode mode, Boolean useVlc) {
        if (useVlc) {
            getPlayer().messenger.postDelayed(PlayerCommand.TOGGLE_CODEC,
                    new PlaybackServicePlayerConsumer(this, mode), 100L);
        } else {
            stateListeners.dispatch(PlayerEvent.Error);
            stateListeners.dispatch(PlayerEvent.Stopped);
        }
    }


    /**
     * Despite its name, wasPlaying is set true when there is no player or the local player is
     * stopped, and false while it is running. The handlers below read it that way: onSessionStarted
     * starts a cast session unless the player was stopped, and onSessionEnded resumes locally only
     * when it had been running. It is reset to null after each use.
     */
    private final com.google.android.gms.cast.framework.SessionManagerListener castSessionListener =
            new SessionManagerListenerAdapter() {
                private Boolean wasPlaying;

                @Override
                public void onSessionStarting(@NonNull com.google.android.gms.cast.framework.Session session) {
                    // The player may not exist yet when a session starts, which counts the same as
                    // a stopped player.
                    wasPlaying = player == null || player.isStopped();
                }

                @Override
                public void onSessionEnding(@NonNull com.google.android.gms.cast.framework.Session session) {
                    // Captures the casting player's position before the session ends, so the local
                    // restart in onSessionEnded can resume from it.
                    updateStartParams();
                    wasPlaying = player.isStopped();
                }

                @Override
                public void onSessionResumed(@NonNull com.google.android.gms.cast.framework.Session session, boolean wasSuspended) {
                    // Tries to adopt the media already on the receiver.
                    castMediaCallback.checkCastMedia();
                }

                @Override
                public void onSessionStarted(@NonNull com.google.android.gms.cast.framework.Session session, @NonNull String sessionId) {
                    if (!Boolean.TRUE.equals(wasPlaying)) {
                        castMediaCallback.startCastSession();
                    }

                    getEventDispatcher().post(PlayerEvent.ChromecastSessionStart);

                    wasPlaying = null;
                    notifier.requestUpdate();
                }

                @Override
                public void onSessionEnded(@NonNull com.google.android.gms.cast.framework.Session session, int error) {
                    getEventDispatcher().dispatch(PlayerEvent.ChromecastSessionEnd);

                    // Local playback restarts only if it had been running: through restartPlayback
                    // when an activity is attached, otherwise through startPlaying followed by a
                    // player re-resolution.
                    if (Boolean.FALSE.equals(wasPlaying)) {
                        if (hasActivity(PlaybackService.this)) {
                            restartPlayback(PlaybackService.this, resolvePlayerType(), false);
                        } else {
                            startPlaying(PlaybackService.this, startParams);
                            switchToCurrentType();
                        }
                    } else {
                        switchToCurrentType();
                    }
                    wasPlaying = null;

                    notifier.requestUpdate();
                }
            };

    /**
     * For the cast path: a connection for an item that is no longer current is ignored, and a
     * connection reported while the session has dropped ends playback with Error then Stopped.
     */
    class CastDeviceListener extends StartPlaybackRunnable implements ChromecastService.SessionListener {
        final PlaybackService service = PlaybackService.this;

        CastDeviceListener(boolean notifyActivity) {
            super(notifyActivity);
        }

        @Override
        public void onCastConnected(final PlaybackItem playbackItem, CastDevice device) {
            if (!PlaybackManager.getInstance().isCurrentChannel(playbackItem)) {
                return;
            }

            if (ChromecastService.getInstance(PlaybackService.this).isConnected()) {
                // The renderer is handed to CastDeviceConsumer once ChromecastConnector provides
                // it.
                ChromecastConnector.getInstance().withRenderer(new CastDeviceConsumer(this));
            } else {
                stateListeners.dispatch(PlayerEvent.Error);
                stateListeners.dispatch(PlayerEvent.Stopped);
            }
        }

        /**
         * Start parameters are dropped once the receiver has loaded the current item.
         */
        @Override
        public void onMediaLoaded(PlaybackItem playbackItem,
                                  com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient) {
            if (PlaybackManager.getInstance().isCurrentChannel(playbackItem)) {
                clearStartParams();
            }
        }
    }

    /**
     * Snapshots the start parameters and passes them to stopWithParams; with no current item
     * nothing happens.
     */
    public void stopCurrentPlayer() {
        if (getCurrentSource() != null) {
            updateStartParams();
            player.stopWithParams(startParams);
        }
    }

    /**
     * The codec is saved first; while casting with a non-HARDWARE mode the change goes through the
     * renderer, otherwise a codec toggle is posted to the player 100 ms later.
     */
    public void changeCodec(final DecoderMode mode) {
        applyCodec(mode);

        if (ChromecastService.getInstance(this).isConnected() &&
                mode != DecoderMode.HARDWARE) {
            ChromecastConnector.getInstance().withRenderer(new PlaybackServiceBooleanConsumer(this, mode));
        } else {
            getPlayer().messenger.postDelayed(PlayerCommand.TOGGLE_CODEC,
                    new PlaybackServicePlayerConsumer(this, mode), 100L);
        }
    }

    /**
     * Runs the consumer synchronously on the caller's thread, and only for a live, non-finishing
     * activity.
     */
    public void withActivity(Consumer consumer) {
        final PlayerHost mainVideoActivity = activity;
        if (mainVideoActivity != null && !mainVideoActivity.isFinishing()) {
            consumer.accept(mainVideoActivity);
        }
    }

    /**
     * Same check as withActivity, but the consumer runs on the activity's UI thread through
     * WithActivityRunnable.
     */
    public void withActivityOnUi(Consumer consumer) {
        final PlayerHost activity = this.activity;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new WithActivityRunnable(this, consumer));
        }
    }

    public void addListener(PlayerEventListener listener) {
        stateListeners.addListener(listener);
    }

    public void removeListener(PlayerEventListener listener) {
        stateListeners.removeListener(listener);
    }

    public void addStateListener(PlayerEventListener listener) {
        stateListeners.addStateListener(listener);
    }

    public void setStartParams(PlayerStartParams startParams) {
        this.startParams = startParams;
    }

    public void clearStartParams() {
        startParams = null;
    }

    /**
     * With an activity, the channel is resolved using its fragment manager and handed to playItem,
     * which needs the host to be a VideoActivity. Without one it is started directly with a player
     * re-resolution, and an unresolved channel does nothing.
     */
    private void playSource(Channel channel) {
        if (channel == null) {
            return;
        }

        final PlayerHost activity = this.activity;
        if (activity != null) {
            PlaybackItem item = ChannelValidator.resolve(this,
                    activity.getFragmentHost().getSupportFragmentManager(), channel);
            if (item != null) {
                ((VideoActivity) activity).playItem(item);
            }
        } else {
            PlaybackItem item =
                    ChannelValidator.resolve(this, null, channel);
            if (item != null) {
                startSource(item, true, null);
            }
        }
    }

    /**
     * Matches media found on the cast receiver with local state; cancelled stops a registered
     * queue callback from acting after prepareSource picks another item.
     */
    class CastMediaCallback extends com.google.android.gms.cast.framework.media.MediaQueue.Callback {
        final PlaybackService service = PlaybackService.this;
        private final AtomicBoolean cancelled = new AtomicBoolean();

        CastMediaCallback() {}

        /**
         * Takes a snapshot of the current player's position, starting directly if a CastPlayer is
         * already active, or else resetting the player and continuing in StartCastRunnable.
         */
        void startCastSession() {
            DecoderMode codec = getService().resolvePlayerType();

            PlayerStartParams params = new PlayerStartParams();
            // The return value is ignored, so params may carry nothing.
            getService().readStartParams(params);

            if (getService().player instanceof CastPlayer) {
                startCastPlayer(codec, params);
            } else {
                getService().player.resetAndStopThen(new StartCastRunnable(this, codec, params));
            }
        }

        /**
         * Gives up when the receiver reports player state 1, when no stream is parsed, or when the
         * filter rejects it. Otherwise it selects the player for the receiver's codec, makes a
         * copy of the stream current and attaches the player to the remote session.
         */
        private boolean applyCastMedia(@NonNull com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient,
                                       @NonNull MediaInfo mediaInfo, com.google.android.gms.common.util.Predicate consumer) {
            if (remoteMediaClient.getPlayerState() == 1) {
                return false;
            }

            ChromecastService.StreamInfo info = ChromecastService.getInstance(PlaybackService.this)
                    .parseStreamInfo(getCurrentSource(), mediaInfo);

            if (info.stream == null || !consumer.apply(info.stream)) {
                return false;
            }

            selectPlayer(info.codec, false);
            prepareSource(ChannelValidator.copyOf(info.stream));
            player.attachToRemote();
            return true;
        }

        private PlaybackService getService() {
            return PlaybackService.this;
        }

        /**
         * Media already on the receiver is adopted if it passes the filter built from the current
         * item; otherwise the player for the codec is selected and started with params, which also
         * become startParams.
         */
        private void startCastPlayer(DecoderMode codec, PlayerStartParams params) {
            PlaybackItem currentPlaybackItem = getCurrentSource();

            com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient =
                    ChromecastService.getInstance(PlaybackService.this).getRemoteMediaClient();

            boolean castMediaFound = false;
            if (remoteMediaClient != null) {
                MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
                if (mediaInfo != null) {
                    castMediaFound = applyCastMedia(remoteMediaClient, mediaInfo,
                            new PlaybackFilterPredicate(currentPlaybackItem));
                }
            }

            if (!castMediaFound) {
                selectPlayer(codec, false);
                startParams = params;
                player.start(params);
            }
        }

        /**
         * Public entry to startCastPlayer.
         */
        public void startCastWithParams(DecoderMode codec, PlayerStartParams params) {
            startCastPlayer(codec, params);
        }

        @Override
        public void mediaQueueChanged() {
            // Once cancel() has set this flag, calls do nothing until checkCastMedia registers again.
            if (cancelled.get()) {
                return;
            }

            com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient =
                    ChromecastService.getInstance(PlaybackService.this).getRemoteMediaClient();

            if (remoteMediaClient == null) {
                return;
            }

            // Unregisters itself, the counterpart of the registerCallback in checkCastMedia, before
            // applying media.
            remoteMediaClient.getMediaQueue().unregisterCallback(this);

            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                applyCastMedia(remoteMediaClient, mediaInfo, playerFilter);
            }
        }

        /**
         * The flag is set before the activity task runs, so a queue callback arriving in between
         * is already ignored.
         */
        void cancel() {
            cancelled.set(true);
            runOnActivity(new ChromecastDisconnectTask(this));
        }

        /**
         * Applies receiver media at once when present, filtered through PlaybackServiceFilter.
         */
        void checkCastMedia() {
            com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient =
                    ChromecastService.getInstance(PlaybackService.this).getRemoteMediaClient();
            if (remoteMediaClient == null) {
                return;
            }

            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                applyCastMedia(remoteMediaClient, mediaInfo, new PlaybackServiceFilter(this));
            } else {
                // No media info yet, so this callback is registered with the media queue so that
                // mediaQueueChanged can apply it later.
                cancelled.set(false);
                remoteMediaClient.getMediaQueue().registerCallback(this);
            }
        }
    }

}
