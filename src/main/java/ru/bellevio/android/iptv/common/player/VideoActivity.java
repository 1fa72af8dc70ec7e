/*
 * Runs full-screen video playback in an activity that owns the surfaces, overlays and status text,
 * while a PlaybackService plays the stream and calls back into the activity. Lifecycle callbacks
 * each pass a consumer to PlaybackServiceHolder.whenAvailable, so work that needs the service runs
 * once it is bound. onServiceBound attaches the activity to the service and registers it as a
 * player event listener. Player events then come into onPlayerEvent and drive a main-looper
 * handler whose delayed messages show or hide the status overlay, info panel and status text. Cast
 * session changes switch the cast bar and requested orientation, and picture-in-picture actions
 * are rebuilt from the current play state.
 */
package ru.bellevio.android.iptv.common.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.R;

import java.net.URISyntaxException;
import java.util.Collections;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.ChromecastSessionCallback;
import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;
import ru.bellevio.android.iptv.common.icons.ChannelSettings;
import ru.bellevio.android.iptv.common.images.ImageUrlResolver;
import ru.bellevio.android.iptv.common.loader.PlaylistLoader;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.dialog.NumberInputDialog;
import ru.bellevio.android.iptv.common.player.dialog.PlayerSettingsDialog;
import ru.bellevio.android.iptv.common.player.event.MachineState;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.libvlc.ChromecastConnector;
import ru.bellevio.android.iptv.common.player.libvlc.VlcPlaybackController;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.ChannelValidator;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.routing.PlayerErrors;
import ru.bellevio.android.iptv.common.player.routing.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.player.ui.SdkCompat;
import ru.bellevio.android.iptv.common.player.ui.SeekStep;
import ru.bellevio.android.iptv.common.player.ui.ViewVisibilityAnimator;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.FragmentBus;
import ru.bellevio.android.iptv.common.util.InetReceiver;
import ru.bellevio.android.iptv.common.util.ConfigurationUtil;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;

public class VideoActivity extends AppCompatActivity implements ActivityHost,
        PlayerHost, NumberInputDialog.NumberSubmitListener, PlayerHost.FragmentManagerProvider,
        PlayerEventListener {

    public static final int REQUEST_CODE = 0;
    // Read by ServiceBindRunnable into a local that is never used.
    static final int unusedFlag = 0;
    private static final String TAG = VideoActivity.class.getSimpleName();

    // Player overlay
    protected MediaControllerFragment mediaController;
    /**
     * Created in onCreate, marked started or failed from onPlayerEvent, and asked to report its
     * status in onDestroy.
     */
    private PlaybackStatusTracker playbackControls;

    /**
     * Built with the support fragment manager when the field is initialised; paused in onPause and
     * resumed in onResume, and handed out through getDialogManager.
     */
    private final DeferredDialogManager dialogManager = new DeferredDialogManager(getSupportFragmentManager());

    /**
     * Records which overlay showOverlay last put up. hideInfoPanel resets it to NONE, and the show
     * and hide paths for the status overlay read it to decide whether the info panel goes along.
     */
    private OverlayMode overlayMode = OverlayMode.NONE;

    // Channel info
    private TextView infoText;
    /**
     * infoText, infoPanel and volumeBar stay null until showOverlay first inflates their stub,
     * which is why hideInfoPanel and onConfigurationChanged check infoPanel for null.
     */
    private View infoPanel;
    private ProgressBar volumeBar;

    private TextView castStatusText;
    private FrameLayout castBar;

    /**
     * Both animators are created at the end of onCreate; setFullscreen drives them only on Android
     * P and later.
     */
    private ViewVisibilityAnimator uiAnimator;
    ViewVisibilityAnimator castAnimator;

    private ImageView channelIcon;

    // Delayed UI updates.
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull final Message message) {
            switch (message.what) {
            // Shows the status overlay scheduled by setOverlayVisible(true, delay). Any status
            // text is cleared first, and a panel in INFO mode is hidden along with it.
            case 2:
                hideStatusMessage();
                statusOverlay.setVisibility(View.VISIBLE);
                if (overlayMode == OverlayMode.INFO)
                infoPanel.setVisibility(View.GONE);
                break;
            // showOverlay sends this code with its delay, so the info panel disappears that many
            // milliseconds after it was last shown.
            case 5:
                hideInfoPanel();
                break;
            // While this message is pending, hideStatusMessage leaves the text alone, and only
            // this message clears it.
            case 6:
                hideStatus(VideoActivity.this);
                break;
            }
            // Returning true tells the Handler that the message was consumed.
            return true;
        }
    });

    /**
     * Null until a bound service is passed to onServiceBound, attachService, attachInetService or
     * notifyPictureInPictureMode. getPlaylistId, setFavorite, playItem and dispatchKeyEvent check
     * for null, but most other methods assume it is set.
     */
    private PlaybackService service;
    private FrameLayout container;
    private FrameLayout surfaceContainer;
    /**
     * Built in onCreate from the screen metrics. It gets touch and scroll events first, and it is
     * registered on FragmentBus as the settings dialog's ZoomController.
     */
    private GestureTouchHandler screenLayout;
    private ChromecastService chromecast;

    /**
     * Registered in onStart and removed in onStop, so cast sessions are followed only while the
     * activity is started. Both session callbacks toggle cast mode, recompute the orientation
     * (which stays unspecified while connected) and rebuild the options menu.
     */
    private final com.google.android.gms.cast.framework.SessionManagerListener castListener = new ChromecastSessionCallback() {
        @Override
        protected void onSessionStarted(final com.google.android.gms.cast.framework.Session session) {
            setCastMode(true);
            updateOrientation();
            supportInvalidateOptionsMenu();
        }

        @Override
        protected void onSessionEnded() {
            setCastMode(false);
            updateOrientation();
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Observes the current channel holder from onCreate until onDestroy.
     */
    private final Observer statusObserver = new StatusObserver(this);

    /**
     * Backs the player settings dialog through FragmentBus. The offset is the current channel's
     * scale in percent, where 100 means no zoom. A change is stored in the channel's stream
     * settings, applied to the player as a fraction and saved under the channel URL.
     */
    private final PlayerSettingsDialog.PlayerSettingsStore settingsStore =
            new PlayerSettingsDialog.PlayerSettingsStore() {
        @Override
        public int getOffset() {
            final PlaybackItem item = service.getCurrentSource();
            // With nothing playing, the neutral value 100 is reported.
            if (item == null) return 100;
            final Channel stream = item.getChannel();
            final StreamSettings settings = stream.getStreamSettings();
            return settings.getScale();
        }

        @Override
        public void setOffset(final int offset) {
            final PlaybackItem item = service.getCurrentSource();
            if (item == null) return;

            final Channel channel = item.getChannel();
            final StreamSettings settings = channel.getStreamSettings();

            // An unchanged value returns here, so neither the player nor the database is touched.
            if (offset == settings.getScale()) return;

            settings.setScale(offset);
            // The percent is applied as a factor, for example an offset of 150 gives
            // setScale(1.5f).
            service.getPlayer().setScale(offset / 100f);
            new DatabaseWriter(VideoActivity.this)
                    .updateChannelPreference(channel.getUrl(), "scale", offset);
        }

        @Override
        public StreamSettings.AspectRatio getMode() {
            final PlaybackItem item = service.getCurrentSource();
            if (item == null) return null;
            final Channel stream = item.getChannel();
            return stream.getStreamSettings().getAspectRatio();
        }

        @Override
        public void setMode(@NonNull final StreamSettings.AspectRatio mode) {
            final PlaybackItem item = service.getCurrentSource();
            if (item == null) return;
            final Channel channel = item.getChannel();
            final StreamSettings settings = channel.getStreamSettings();
            if (mode == settings.getAspectRatio()) return;

            // A new aspect ratio first resets the scale to 100 through setOffset, which also
            // persists that reset. A channel zoomed to 150 is therefore stored at 100 after a mode
            // change.
            setOffset(100);
            settings.setAspectRatio(mode);
            service.getPlayer().setAspectRatio(mode);
            new DatabaseWriter(VideoActivity.this)
                    .updateChannelPreference(channel.getUrl(), "aspect_ratio", mode.getValue());
        }

        // The clock mode is an app-wide preference, unlike the per-channel scale and aspect ratio
        // above.
        @NonNull
        @Override
        public AppPreferences.ClockMode getType() {
            return AppPreferences.getInstance(VideoActivity.this).getClockMode();
        }

        @Override
        public void setType(@NonNull final AppPreferences.ClockMode type) {
            AppPreferences.getInstance(VideoActivity.this).setClockMode(type);
        }
    };

    private View statusOverlay;
    private TextView infoView;

    // SurfaceView
    private SurfaceReadyCallback surfaceCallback;
    private SurfaceView surfaceView;

    private SurfaceView overlaySurface;

    /**
     * Set when picture-in-picture is left; finish() consumes it to restart the main activity's
     * task instead of simply finishing.
     */
    private boolean leftPictureInPicture;
    /**
     * Holds the item parsed from the latest intent, and openItem replaces it before starting
     * internal playback. setFavorite and getPlaylistId fall back to it when the service has no
     * current source, and resumeWithService opens it.
     */
    private PlaybackItem pendingItem;

    /**
     * NONE means no info panel; INFO shows a text panel; VERTICAL_BAR shows the text together with
     * the volume bar.
     */
    protected enum OverlayMode {
        NONE,
        INFO,
        VERTICAL_BAR
    }

    /**
     * Sets the text and then runs showStatusMessage, which also hides the status overlay and cast
     * status and shows the controller.
     */
    static void showStatus(final VideoActivity activity, final String text) {
        activity.statusText.setText(text);
        activity.showStatusMessage();
    }

    /**
     * Unlike hideStatusMessage, clears the text even while a code-6 message is pending.
     */
    static void hideStatus(final VideoActivity activity) {
        activity.statusText.setVisibility(View.GONE);
        activity.statusText.setText("");
    }

    static void showStatusRes(final VideoActivity activity, final int resId) {
        activity.statusText.setText(resId);
        activity.showStatusMessage();
    }

    private TextView statusText;

    /**
     * Builds one remote action that follows the play state. Only PLAYING gets a pause action;
     * every other state gets a play action.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private PictureInPictureParams buildPipParams() {
        final Boolean playing = service.getPlayer().getState()
                == PlaybackController.PlaybackState.PLAYING;

        int iconResId;
        PlaybackService.Action action;
        int textResId;
        if (Boolean.TRUE.equals(playing)) {
            iconResId = 2131230865;
            action = PlaybackService.Action.PAUSE;
            textResId = 2131755110;
        } else {
            iconResId = 2131230866;
            action = PlaybackService.Action.PLAY;
            textResId = 2131755111;
        }

        // The same text resource serves as both the action title and its content description.
        final RemoteAction mainAction = buildPipAction(iconResId, textResId, textResId, action);
        return new PictureInPictureParams.Builder().setActions(Collections.singletonList(mainAction)).build();
    }

    /**
     * The action runs PlaybackService with the enum constant's name as the intent action, for
     * example "PAUSE", so the service can tell the actions apart.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private RemoteAction buildPipAction(final int icon, final int title, final int desc,
                                        final PlaybackService.Action action) {

        final Intent intent = new Intent(service, PlaybackService.class);
        intent.setAction(action.name());
        final PendingIntent intentp = PendingIntent.getService(service, 1, intent, PendingIntent.FLAG_IMMUTABLE);

        final Resources resources = getResources();
        return new RemoteAction(Icon.createWithResource(this, icon), resources.getString(title), resources.getString(desc), intentp);
    }

    /**
     * Leaves the text in place while a code-6 message is pending; that message clears it when it
     * fires.
     */
    private void hideStatusMessage() {
        if (!handler.hasMessages(6)) {
            statusText.setVisibility(View.GONE);
            statusText.setText("");
        }
    }

    /**
     * Saves the item's channel as the last channel, and the channel now playing as the previous
     * one, before switching. There are three paths. A URI that PlayerErrors handles either opens
     * there or falls back to StartPlaybackTask. Otherwise PlayerLauncher may launch it. If the
     * launcher also returns false, the item plays internally through the service.
     */
    private void openItem(final PlaybackItem item) {

        final Uri uri = item.getUri();
        final AppPreferences prefs = AppPreferences.getInstance(this);
        prefs.saveLastChannel(item.getChannel());

        final PlaybackItem curItem = service.getCurrentSource();
        if (curItem != null) {
            final Channel channel = curItem.getChannel();
            if (channel != null) {
                prefs.savePreviousChannel(channel.getPosition(), channel.getPlaylistId());
            }
        }

        if (PlayerErrors.canHandle(uri)) {
            if (!PlayerErrors.open(this, item)) {
                setOverlayVisible(false, 0);
                final StartPlaybackTask task = new StartPlaybackTask();
                runOnUiThread(new UiRunnable(this, task));
            }
        } else if (!PlayerLauncher.launch(this, item)) {
            hideInfoPanel();
            mediaController.scheduleChannelsOpen();
            pendingItem = item;
            this.service.startSource(item, true, null);
            return;
        }

        mediaController.scheduleChannelsOpen();
    }

    /**
     * Cancels any pending code 6 so that an earlier timer cannot clear the message just shown. It
     * also hides the status overlay and cast status, so only this text is visible.
     */
    private void showStatusMessage() {
        statusText.setVisibility(View.VISIBLE);
        setOverlayVisible(false, 0);
        castStatusText.setText("");
        castStatusText.setVisibility(View.GONE);
        mediaController.showControllerDefault();
        handler.removeMessages(6);
    }

    /**
     * Showing is deferred through code 2, while hiding acts at once on the UI thread and cancels a
     * pending show. For example, (true, 0) followed by (true, 500) reschedules the show to 500 ms.
     * (true, 500) followed by (true, 0) keeps the first 500 ms message, because a zero delay does
     * not replace it.
     */
    private void setOverlayVisible(final boolean visible, final int delay) {
        if (visible) {
            // A given delay replaces the pending message.
            if (delay > 0) handler.removeMessages(2);

            // At most one show message is pending at a time.
            if (!handler.hasMessages(2))
                handler.sendEmptyMessageDelayed(2, delay);
        }
        else {

            handler.removeMessages(2);
            final Runnable r = () -> {
                // Hiding the status overlay brings the info panel back if an overlay mode is still
                // active.
                statusOverlay.setVisibility(View.GONE);

                if (overlayMode != OverlayMode.NONE)
                    infoPanel.setVisibility(View.VISIBLE);
            };

            runOnUiThread(new UiRunnable(this, r));
        }
    }

    /**
     * While casting, the orientation is left unspecified. Otherwise the preference's ordinal 0
     * requests landscape and 1 requests sensor rotation, and any other value leaves the current
     * request unchanged.
     */
    private void updateOrientation() {

        if (chromecast.isConnected()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }

        int orientation;

        switch (AppPreferences.getInstance(this).getVideoScreenOrientation().ordinal()) {
        case 0:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case 1:
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            break;
        default:
            return;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * An INFO overlay with text size 36 that hides itself after one second.
     */
    private void showInfo(final String info) {
        showOverlay(info, 1000, 36, OverlayMode.INFO);
    }

    /**
     * A playable item stops the current player, is prepared on the service if there is one, and is
     * then started by StartPlaybackRunnable on the UI thread. Any other item only schedules the
     * channel list if PlaybackManager reports it active. Otherwise it waits for the service
     * through PlaybackStartConsumer.
     */
    @Override
    public void playItem(final PlaybackItem item) {
        boolean actionTaken = false;

        if (ChannelValidator.isPlayable(item)) {

            if (service != null) {
                service.getPlayer().stop();
                service.prepareSource(item);
            }
            actionTaken = true;

            final StartPlaybackRunnable startPlaybackRunnable = new StartPlaybackRunnable(this);
            runOnUiThread(new UiRunnable(this, startPlaybackRunnable));
        }

        if (!actionTaken) {

            if (PlaybackManager.getInstance().isActive(item)) {
                mediaController.scheduleChannelsOpen();
                return;
            }

            PlaybackServiceHolder.whenAvailable(this, new PlaybackStartConsumer(this, item));
        }
    }

    /**
     * Removes the old surface from the container and records the new view and its callback. The
     * new view itself is not added here.
     */
    public void setSurfaceVisibility(SurfaceView oldSurface,
            SurfaceView surfaceView, SurfaceReadyCallback newCallback) {

        surfaceContainer.removeView(oldSurface);
        this.surfaceView = surfaceView;
        surfaceCallback = newCallback;
    }

    /**
     * Volume up to 100 is shown on the secondary progress; above 100 the secondary
     * progress is full and the rest is shown on the primary progress.
     */
    public void showVolumeBar(final String label, final int volume) {
        showOverlay(label, 2000, 36, OverlayMode.VERTICAL_BAR);
        // For example, volume 80 gives progress 0 and secondary 80, while volume 130 gives
        // progress 30 and secondary 100.
        if (volume <= 100) {
            volumeBar.setProgress(0);
            volumeBar.setSecondaryProgress(volume);
        } else {
            volumeBar.setProgress(volume - 100);
            volumeBar.setSecondaryProgress(100);
        }
        // showOverlay sets the bar to GONE, so it is made visible again here.
        volumeBar.setVisibility(View.VISIBLE);
    }

    public void showNoSignal() {
        statusText.setText(2131755177);
        showStatusMessage();
    }

    public void onPlayerStatus(final PlaybackController.TrackEntry info) {
        showInfo(info.getName());
    }

    /**
     * When there is a current item, the controller's status goes through a chain of stages that
     * ends in SubtitleTrackConsumer. Any non-empty result is then handed to PlayerStatusConsumer.
     * The controller is shown at once without waiting for the chain.
     */
    public boolean onCastMenuItem(MenuItem menuItem) {
        final PlaybackController controller = service.getPlayer();
        final PlaybackItem item = controller.playbackService.getCurrentSource();
        // Without an item the chain starts from an empty result.
        (item == null
                ? controller.scheduler.completed(null)
                : controller.getCurrentStatus()
                    .filter(HasSeveralTracksPredicate.INSTANCE)
                    .transform(NextIndexFunction.INSTANCE)
                    .map(new SourceStatusMapper(controller))
                    .thenAccept(new SubtitleTrackConsumer(controller, item)))
            .filter(NotEmptyPredicate.INSTANCE)
            .thenAcceptOn(new PlayerStatusConsumer(this));
        mediaController.showControllerDefault();
        return true;
    }

    /**
     * Falls back to pendingItem when there is no service or no current source. If both are absent
     * nothing is written. The write is asynchronous and keyed by channel name and URL.
     */
    public void setFavorite(boolean value) {
        PlaybackItem currentItem;
        if (service == null || (currentItem = service.getCurrentSource()) == null) {
            currentItem = pendingItem;
        }

        if (currentItem != null) {
            final Channel channel = currentItem.getChannel();
            new DatabaseWriter(this).setFavoriteAsync(channel.getName(), channel.getUrl(), value);
        }
    }

    /**
     * Cycles to the next aspect ratio by ordinal and wraps around, so the last ordinal goes back
     * to 0. setMode then resets the scale, applies the ratio and saves it.
     */
    public void onAspectClick(final View view) {
        final PlaybackItem currentItem = service.getCurrentSource();
        if (currentItem != null) {
            final Channel channel = currentItem.getChannel();
            final int index = channel.getStreamSettings().getAspectRatio().ordinal();
            final StreamSettings.AspectRatio mode = StreamSettings.AspectRatio
                    .fromIndex((index + 1) % StreamSettings.AspectRatio.values().length);
            settingsStore.setMode(mode);
            mediaController.showControllerDefault();
            final String info = mode.getLabel(this);
            // Posting defers the INFO overlay until the current event has been handled.
            handler.post(() -> showInfo(info));
        }
    }

    /**
     * Works like onCastMenuItem but starts from pendingPromise and stores the result through
     * AudioTrackSaver. A non-empty result ends in onPlayerStatus, which shows the track name as an
     * INFO overlay.
     */
    public boolean onMenuItem(MenuItem menuItem) {
        final PlaybackController controller = service.getPlayer();
        final PlaybackItem item = controller.playbackService.getCurrentSource();
        // Without an item the chain starts from an empty result.
        (item == null
                ? controller.scheduler.completed(null)
                : controller.pendingPromise()
                    .filter(MultipleTracksPredicate.INSTANCE)
                    .transform(NextTrackFunction.INSTANCE)
                    .map(new StatusMapper(controller))
                    .transform(new AudioTrackSaver(controller, item)))
            .filter(NotEmptyPredicate.INSTANCE)
            .thenAcceptOn(status -> onPlayerStatus((PlaybackController.TrackEntry) status));
        mediaController.showControllerDefault();
        return true;
    }

    /**
     * Ignored while the activity is finishing. Otherwise the service switches to the given decoder
     * mode, and VideoActivityStartTask runs with that mode on the UI thread.
     */
    public void postScaleChange(final StreamSettings.DecoderMode mode) {
        if (!isFinishing()) {

            service.changeCodec(mode);
            final VideoActivityStartTask codecRunner = new VideoActivityStartTask(this, mode);
            runOnUiThread(new UiRunnable(this, codecRunner));

            mediaController.showControllerDefault();
        }
    }

    /**
     * A reconnect needs all three conditions: the event dispatcher is in the Error state, value is
     * true, and the reconnect-on-errors preference is on.
     */
    public void onErrorState(final Boolean value) {
        // Reconnect automatically, when "Reconnect after errors" is on
        if (service.getPlayer().eventDispatcher().getState() == MachineState.Error
            && value && AppPreferences.getInstance(this).isRestoreConnectionOnErrorsInternalPlayer())
            service.getPlayer().reconnect();
    }

    /**
     * Attaches this activity to the service and registers it as a player event listener. It then
     * wires the controller view's click, menu, decoder, cast, refresh and host listeners, and
     * schedules the status overlay after 500 ms.
     */
    public void onServiceBound(final PlaybackService boundService) {
        service = boundService;
        boundService.attachActivity(this);

        service.addListener(this);
        mediaController.getControllerView().setListeners(new VideoActivityClickListener(this),
                new VideoActivityMenuClickListener(this),
                new PlayerDecoderListener(this),
                new CastMenuItemListener(this),
                new VideoActivityRefreshClickListener(this),
                new PlayerHostAdapter(this));

        setOverlayVisible(true, 500);
    }

    public void refreshCastState() {
        setCastMode(chromecast.isConnected());
    }

    public void attachService(PlaybackService playbackService) {
        service = playbackService;
    }

    /**
     * The service decides, from the picture-in-picture flag, whether this activity should finish.
     */
    public void notifyPictureInPictureMode(boolean inPictureInPicture, PlaybackService playbackService) {
        service = playbackService;
        playbackService.finishIfNotVisible(inPictureInPicture, this);
    }

    @Override
    public DeferredDialogManager getDialogManager() {
        return dialogManager;
    }

    /**
     * The base context is wrapped with the applied configuration before super receives it, so the
     * activity's resources use that configuration.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ConfigurationUtil.applyConfiguration(base, base.getResources().getConfiguration()));
    }

    public void playAndUpdate(final PlaybackItem item, final PlaybackService playbackService) {
        // Start parameters are cleared on the service before the item is opened.
        playbackService.clearStartParams();
        openItem(item);
    }

    /**
     * Uses the current source first, then the pending item, and returns -1 when neither exists.
     */
    @Override
    public long getPlaylistId() {
        PlaybackItem item = service != null ? service.getCurrentSource() : null;
        if (item == null) item = pendingItem;

        return item != null ? item.getChannel().getPlaylistId() : -1;
    }

    /**
     * The "playOnStart" extra defaults to true. It is removed when the pending item is not active,
     * so the default applies and the item is opened. After opening, the extra is set to false, so
     * a later resume while the item is still active does not reopen it. The service is notified on
     * every resume.
     */
    public void resumeWithService(PlaybackService playbackService) {

        final PlaybackItem item = pendingItem;
        if (item != null) {

            final Intent intent = this.getIntent();
            if (!PlaybackManager.getInstance().isActive(item))
                this.getIntent().removeExtra("playOnStart");

            if (intent.getBooleanExtra("playOnStart", true)) {
                intent.putExtra("playOnStart", false);
                openItem(item);
                mediaController.showControllerDefault();
            }
        }

        playbackService.onActivityResume(this);
    }

    /**
     * Starts the internet-state consumer, which onStop unregisters.
     */
    public void attachInetService(final PlaybackService playbackService) {
        service = playbackService;
        playbackService.onActivityStart(this);
        InetReceiver.register(this, inetConsumer);
    }

    /**
     * Volume keys go to the player when it handles volume. Both the down and up key events are
     * consumed, but only ACTION_DOWN changes the volume, so one press changes it once. Other keys
     * go to the media controller first and then to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent key) {
        switch (key.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:

            if (service != null && service.getPlayer().handlesVolume()) {
                if (key.getAction() == KeyEvent.ACTION_DOWN)
                    service.getPlayer().volumeDown();

                return true;
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:

            if (service != null && service.getPlayer().handlesVolume()) {
                if (key.getAction() == KeyEvent.ACTION_DOWN) service.getPlayer().volumeUp();
                return true;
            }
            break;
        }

        if (mediaController.handleKeyEvent(key))
            return true;

        return super.dispatchKeyEvent(key);
    }

    @Override
    public void selectChannel(final long currentPosition, final String tvgId) {

    }

    /**
     * The new surface is inserted at index 0, below the container's other children, and then
     * replaces the current main surface through swapSurface.
     */
    public void addOverlaySurface(final SurfaceView surface, final SurfaceHolder.Callback callback,
            final SurfaceReadyCallback newCallback) {

        surfaceContainer.addView(surface, 0);
        swapSurface(surfaceView, surfaceCallback, callback, surface,
                newCallback);
    }

    /**
     * When picture-in-picture was left, or this activity is the task root, Android N and later
     * finish the task and restart the main activity's task. The flag is cleared first, so a later
     * finish behaves normally. Older versions fall through to the normal finish.
     */
    @Override
    public void finish() {

        if (leftPictureInPicture || isTaskRoot()) {
            leftPictureInPicture = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                finishAndRemoveTask();

                int flags = IptvApplication.launchFlags;
                startActivity(
                        Intent.makeRestartActivityTask(
                                new ComponentName(this,
                                        ((IptvApplication) this.getApplication()).getMainActivityClass())));

                return;
            }
        }
        super.finish();
    }

    /**
     * The id is the hash code returned by setSurfaceCallback. Only a matching main surface is
     * detached, and it is swapped for no surface.
     */
    @Override
    public void addSurfaceCallback(final int id, final SurfaceHolder.Callback callback) {
        final SurfaceView main = surfaceView;
        if (main != null && main.hashCode() == id)
            swapSurface(main, surfaceCallback, callback, null,
                    null);
    }

    /**
     * Without an old surface the new one is simply recorded. Otherwise both callbacks are removed
     * from the old holder before SwapSurfaceRunnable does the swap on the UI thread, so the old
     * holder no longer reports to them.
     */
    private void swapSurface(final SurfaceView oldSurface,
            final SurfaceReadyCallback oldCallback, final SurfaceHolder.Callback callback,
            final SurfaceView surface, final SurfaceReadyCallback newCallback) {

        if (oldSurface == null) {
            surfaceView = surface;
            surfaceCallback = newCallback;
            return;
        }

        final SurfaceHolder holder = oldSurface.getHolder();
        holder.removeCallback(callback);
        holder.removeCallback(oldCallback);

        final Runnable r = new SwapSurfaceRunnable(this, oldSurface, surface, newCallback);
        runOnUiThread(new UiRunnable(this, r));
    }

    /**
     * Registered with InetReceiver in attachInetService and unregistered in onStop.
     */
    private final Consumer inetConsumer = new ErrorStateConsumer(this);

    /**
     * The gesture handler gets the event first, along with the controller's panel state. Only an
     * unconsumed ACTION_UP is then offered to the media controller.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final Pair<Boolean, Boolean> orientationPair = mediaController.getPanelState();
        return screenLayout.handleTouch(event, orientationPair.first, orientationPair.second)
            || (event.getAction() == MotionEvent.ACTION_UP && mediaController.showControllerAndHandleBack());
    }

    /**
     * The first call inflates the stub and looks up the panel views. The panel is shown unless
     * this is an INFO message while the status overlay is visible. A positive delay schedules code
     * 5 to hide it. A zero delay cancels an earlier auto-hide and leaves the panel up.
     */
    protected void showOverlay(final String text, final int delay, final int textSize,
            final OverlayMode mode) {

        if (infoText == null) {

            final ViewStubCompat stub = findViewById(2131296649);
            stub.inflate();

            infoText = findViewById(2131296651);
            infoPanel = findViewById(2131296650);
            volumeBar = findViewById(2131296663);
        }

        if (statusOverlay.getVisibility() != View.VISIBLE
                || mode != OverlayMode.INFO) {
            infoPanel.setVisibility(View.VISIBLE);
        }

        volumeBar.setVisibility(View.GONE);
        infoText.setTextSize(textSize);
        infoText.setText(text);
        overlayMode = mode;

        handler.removeMessages(5);

        if (delay > 0)
            handler.sendEmptyMessageDelayed(5, delay);
    }

    /**
     * Acts only on a visible panel. It fades the panel out and resets the mode so that hiding the
     * status overlay does not bring the panel back.
     */
    public final void hideInfoPanel() {
        if (infoPanel != null && infoPanel.getVisibility() == View.VISIBLE) {
            overlayMode = OverlayMode.NONE;
            infoPanel.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            infoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the system UI flags. Layout-stable, layout-fullscreen and layout-hide-navigation are
     * used only when SdkCompat.isJellyBeanMr2OrLater is true. Fullscreen adds low profile and hide
     * navigation, immersive on KitKat and later, and the fullscreen flag. Navigation flags are
     * applied only when the SdkCompat model check allows them.
     */
    public void setFullscreen(final boolean mode) {
        final boolean layoutFlags = SdkCompat.isJellyBeanMr2OrLater;
        int flags;
        int navigationFlags;
        if (layoutFlags) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        } else {
            flags = 0;
            navigationFlags = 0;
        }

        if (mode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            navigationFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            if (SdkCompat.isKitKatOrLater) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            if (layoutFlags)
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            flags |= View.SYSTEM_UI_FLAG_VISIBLE;
        }

        final int visibility = SdkCompat.isNotHtcOneModel ? flags | navigationFlags : flags;
        getWindow().getDecorView().setSystemUiVisibility(visibility);

        // On Android P and later, the controller overlay and cast container are hidden in
        // fullscreen and shown again when leaving it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            uiAnimator.setVisible(!mode);
            castAnimator.setVisible(!mode);
        }
    }

    public void showVolumeLevel(final int volume) {

        // The label and the formatted percent go on two lines of one toast, which BrightnessToast
        // shows on the UI thread.
        final String volumeString = getString(2131755510)
                + '\n'
                + CommonUtils.formatPercent(volume);
        final BrightnessToast toast = new BrightnessToast(this, volumeString, volume);

        runOnUiThread(new UiRunnable(this, toast));
    }

    @Override
    public void setIntent(final Intent intent) {
        super.setIntent(intent);
        // Every new intent replaces the pending item with the normalized item parsed from it.
        pendingItem = ChannelValidator.normalize(PlaybackItem.fromIntent(intent, this));
    }

    /**
     * Creates a full-size, centered, non-focusable surface that keeps the screen on.
     * SurfaceReadyCallback passes the view to callbackListener once it is created. The view is
     * added on the UI thread. Its hash code is returned as the id that addSurfaceCallback later
     * matches.
     */
    @Override
    public int setSurfaceCallback(final SurfaceHolder.Callback callback,
            final Consumer callbackListener) {

        final SurfaceView view = new SurfaceView(this);

        final SurfaceReadyCallback readyCallback =
                new SurfaceReadyCallback(callbackListener, view);
        view.getHolder().addCallback(readyCallback);

        if (callback != null)
            view.getHolder().addCallback(callback);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        view.setFocusable(false);
        view.setLayoutParams(params);
        view.getHolder().setKeepScreenOn(true);

        final Runnable addSurface = new AddSurfaceRunnable(this, view, callback,
                readyCallback);
        runOnUiThread(new UiRunnable(this, addSurface));

        return view.hashCode();
    }

    @Override
    public SurfaceView getSurfaceView() {
        // An INVISIBLE overlay surface is still returned; only GONE gives null.
        return overlaySurface.getVisibility() != View.GONE ? overlaySurface : null;
    }

    @Override
    public TextView getInfoView() {
        return infoView;
    }

    @Override
    public void loadSomething(final int playlistId, final Consumer playlistConsumer) {

        // Loads using the current playlist id, the requested id, the default category and the
        // value 1, delivers the result through CategoryConsumer, and tells the controller that
        // loading has started.
        PlaylistLoader.load(this, this, getPlaylistId(), playlistId, ChannelCategory.getDefault(),
                1,
                new CategoryConsumer(this, playlistConsumer));
        mediaController.onChannelsLoading();
    }

    public void setCastMode(final boolean connected) {

        if (connected) {

            // Spaces in the device name become narrow no-break spaces (U+202F), so "Living Room"
            // stays on one line. A missing name gets the same treatment for the fallback text.
            final String deviceName = chromecast.getCastDeviceName();
            castStatusText.setText(String.format(getString(2131755128),
                    deviceName != null ? deviceName.replace(' ', '\u202f') : "Unknown\u202fDevice"));
            PlaybackServiceHolder.whenAvailable(this, new VideoActivityServiceConsumer(this));

            castStatusText.setVisibility(View.VISIBLE);
            castBar.setVisibility(View.VISIBLE);
            showCastOverlay();
        } else {

            // Leaving cast mode clears the channel icon and hides the cast bar and status text.
            channelIcon.setImageDrawable(null);
            castBar.setVisibility(View.GONE);
            castStatusText.setVisibility(View.GONE);
        }
    }

    @Override
    public PlayerHost.FragmentManagerProvider getFragmentHost() {
        return this;
    }

    /**
     * Runs the same codec task as postScaleChange without changing the service's decoder mode or
     * showing the controller.
     */
    public void applyCodec(final StreamSettings.DecoderMode mode) {
        final VideoActivityStartTask codecRunner = new VideoActivityStartTask(this, mode);
        runOnUiThread(new UiRunnable(this, codecRunner));
    }

    @Override
    public void onPlayerEvent(final PlayerEvent event) {
        // Cases are the event ordinals.
        switch (event.ordinal()) {
            // Shows the status overlay at once, clears the status text and hides the loading
            // indicator.
            case 3:
                setOverlayVisible(true, 0);
                hideStatusMessage();
                runOnUiThread(new HideLoadingRunnable(this));
                break;
            // Clears the status text, marks playback started, refreshes the picture-in-picture
            // action and hides the status overlay.
            case 11:
                hideStatusMessage();
                playbackControls.markStarted();
                updatePipParams();
                setOverlayVisible(false, 0);
                updatePipParams();
                break;
            // Hides the status overlay, runs VideoActivityStopTask on the UI thread and refreshes
            // the picture-in-picture action.
            case 5:
                setOverlayVisible(false, 0);
                final VideoActivityStopTask pausedRunnable = new VideoActivityStopTask(this);
                runOnUiThread(new UiRunnable(this, pausedRunnable));
                updatePipParams();
                break;
            case 6:
                setOverlayVisible(false, 0);
                updatePipParams();
                break;
            // Shows the status overlay after 500 ms unless a show message is already pending.
            case 8:
                setOverlayVisible(true, 500);
                break;
            // Hides the overlay, runs StartPlaybackTask to decide what status to show, and marks
            // playback failed.
            case 9:
                setOverlayVisible(false, 0);
                runOnUiThread(new UiRunnable(VideoActivity.this,
                        new StartPlaybackTask()));
                playbackControls.markFailed();
                break;
            // Hides the info panel before showing the cast overlay; the other three cast-related
            // ordinals below only show the cast overlay.
            case 16:
                hideInfoPanel();
                showCastOverlay();
                break;
            case 15:
            case 17:
            case 18:
                showCastOverlay();
                break;
            default:
                break;
        }
    }

    /**
     * Only on Android O and later and only while in picture-in-picture, so the single action keeps
     * matching play or pause.
     */
    private void updatePipParams() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (isInPictureInPictureMode())
                setPictureInPictureParams(buildPipParams());
    }

    /**
     * Enters picture-in-picture only when the preference allows it and the lifecycle is at least
     * STARTED. Android O and later pass the play or pause action, Android N enters without
     * parameters, and older versions do nothing. Any failure shows a long toast unless the
     * activity is finishing.
     */
    @Override
    public void onPlayerReady() {
        if (AppUtils.isPictureInPictureEnabled(this)
                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            final int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.N) {
                try {
                    if (sdk >= Build.VERSION_CODES.O) {
                        enterPictureInPictureMode(buildPipParams());
                    } else {
                        enterPictureInPictureMode();
                    }
                    mediaController.hideController();
                    mediaController.onPictureInPicture();
                } catch (final Exception e) {
                    if (!isFinishing()) {
                        Toast.makeText(this, 2131755347, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Resolves the channel icon URL at size 480 and loads it into the cast bar's icon. A channel
     * without an icon clears the image, and an unparsable URL is logged.
     */
    public void loadIcon(final PlaybackService playbackService) {
        final PlaybackItem item = playbackService.getCurrentSource();
        if (channelIcon != null && item != null) {
            try {
                final String iconUrl = item.getChannel().getIconUrl();
                if (iconUrl != null) {
                    final String url =
                            ImageUrlResolver.getInstance(this).resolve(iconUrl, 480);
                    ChannelSettings.getInstance(this).loadLogo(channelIcon, url, null);
                } else {
                    channelIcon.setImageDrawable(null);
                }
            } catch (final URISyntaxException e) {
                AppLogger.getInstance().logError(VideoActivity.TAG, "Error retrieve icon", e);
            }
        }
    }

    @Override
    public boolean isInPictureInPictureMode() {
        // Below Android N this returns false without calling the super method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && super.isInPictureInPictureMode();
    }

    @Override
    public boolean isTimeShift() {
        return false;
    }

    /**
     * Decides the outcome after a failure or an external open. If catch-up is supported, the
     * player is reset and the current program's play command is started. If the VLC player is
     * casting without a renderer, the cast session is dropped and the device is named in the
     * status. In every other case a status is shown and the player is stopped.
     */
    private class StartPlaybackTask implements Runnable {

        @Override
        public void run() {
            if (CatchupHelper.isCatchupSupported(service)) {
                service.getPlayer().reset();

                showStatusRes(VideoActivity.this, 2131755242);

                // The command built from the current program depends on whether a cast session is
                // connected.
                final boolean connected = ChromecastService.getInstance(VideoActivity.this).isConnected();
                final ChannelCurrentProgram current = (ChannelCurrentProgram)
                        PlaybackManager.getInstance().getCurrentProgram().getValue();

                // With no current program, only the status message remains.
                if (current != null) {
                    final PlaybackItem catchupItem =
                            current.makePlayCommand(connected);
                    service.startSource(catchupItem, false, null);
                }
            } else {
                final boolean castIssue =
                        service != null && service.getPlayer() instanceof VlcPlaybackController
                                && chromecast.isConnected() && ChromecastConnector.getInstance().fetchRenderer() == null;

                if (castIssue) {
                    final String deviceName = chromecast.getCastDeviceName();
                    chromecast.disconnect(true);

                    showStatus(VideoActivity.this,
                            String.format(getString(2131755241),
                                    deviceName != null ? deviceName.replace(' ', '\u202f') : "Unknown\u202fDevice"));
                } else {
                    showStatusRes(VideoActivity.this, 2131755243);
                    if (service != null) service.getPlayer().stop();

                    mediaController.showControllerDefault();
                }
            }
        }
    }

    /**
     * Hands its own SurfaceView to the consumer each time a surface is created; size changes and
     * destruction are ignored.
     */
    static class SurfaceReadyCallback implements SurfaceHolder.Callback {

        private final Consumer consumer;
        private final SurfaceView surfaceView;

        SurfaceReadyCallback(final Consumer consumer, final SurfaceView surfaceView) {
            this.consumer = consumer;
            this.surfaceView = surfaceView;
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width,
                int height) {
        }

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            consumer.accept(surfaceView);
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        }
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isTvMode() {
        return AppPreferences.getInstance(this).isTvMode();
    }

    /** The panel's list offers the context menu, not the selection mode of the channels screen. */
    @Override
    public boolean isReady() {
        return true;
    }

    /** Channels are edited on the channels screen, not in the player. */
    @Override
    public void updateChannel(final long id, final int number, final String name,
            final boolean isProtected) {
    }

    /**
     * Posts ShowCastOverlayRunnable to the UI thread, so the cast overlay can be requested from
     * any thread.
     */
    public void showCastOverlay() {
        final Runnable r = new ShowCastOverlayRunnable(this);
        runOnUiThread(new UiRunnable(this, r));
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration config) {
        super.onConfigurationChanged(config);

        // A finishing activity skips the view updates.
        if (this.isFinishing()) return;

        // In picture-in-picture two views are hidden and a third is shown; outside
        // picture-in-picture this is reversed.
        final boolean inPipMode = isInPictureInPictureMode();
        final int overlayVisibility = inPipMode ? View.GONE : View.VISIBLE;

        final int controllerVisibility = inPipMode ? View.VISIBLE : View.GONE;

        container.findViewById(2131296658).setVisibility(overlayVisibility);
        container.findViewById(2131296665).setVisibility(overlayVisibility);
        container.findViewById(2131296664).setVisibility(controllerVisibility);


        if (screenLayout != null) {
            // Recalculate the screen size for the new configuration.
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Width is always the larger dimension and height the smaller, so 1080x2340 in
            // portrait gives 2340 by 1080. The orientation is passed separately.
            final int width = Math.max(metrics.widthPixels, metrics.heightPixels);
            final int height = Math.min(metrics.widthPixels, metrics.heightPixels);

            final GestureTouchHandler.ScreenConfig screenConfig =
                    new GestureTouchHandler.ScreenConfig(metrics, width, height, config.orientation);

            screenLayout.setScreenConfig(screenConfig);
        }

        // The panel is laid out again for the new configuration if it has been inflated.
        if (infoPanel != null)
            infoPanel.requestLayout();
    }

    @Override
    public void playTvgChannel(final long id, final int duration,
            final String status,
            final boolean running) {

        // Forwards the program to the channels fragment under the current playlist id; running is
        // not used.
        mediaController.getChannelsFragment().setProgram(getPlaylistId(), id,
                duration, status);
    }

    @Override
    @Nullable
    public ChannelsAdapter.EpgInfoListener getEpgInfoListener() {
        return null;
    }

    /**
     * The cast service and orientation are set before super.onCreate, so the requested orientation
     * applies from the start. The gesture handler is built from metrics before FragmentBus
     * receives it. Views are looked up only after setContentView, and onNewIntent then feeds the
     * launch intent through the same path as later intents.
     */
    @Override
    @SuppressLint("RtlHardcoded")
    public void onCreate(final Bundle savedInstanceState) {

        chromecast = ChromecastService.getInstance(this);
        updateOrientation();

        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final WindowManager window = getWindowManager();
        final DisplayMetrics metrics = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(metrics);

        final int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        final int height = Math.min(metrics.widthPixels, metrics.heightPixels);

        final GestureTouchHandler.ScreenConfig screenConfig = new GestureTouchHandler.ScreenConfig(metrics, width, height,
                this.getResources().getConfiguration()
                        .orientation);

        screenLayout = new GestureTouchHandler(this, this, screenConfig,
                SdkCompat.isRtlLayout());

        FragmentBus.register(this, PlayerSettingsDialog.PlayerSettingsStore.class, settingsStore);
        FragmentBus.register(this, PlayerSettingsDialog.ZoomController.class, screenLayout);

        float brightness = AppPreferences.getInstance(this).getVideoPlayerBrightness();
        // A stored value of -1 leaves the window brightness untouched; any other value is applied.
        if (Float.compare(brightness, -1) != 0) CommonUtils.setScreenBrightness(this, brightness);

        setContentView(2131492897);

        playbackControls = new PlaybackStatusTracker(this);
        castStatusText = findViewById(2131296640);
        statusText = findViewById(2131296454);
        channelIcon = findViewById(2131296639);
        castBar = findViewById(2131296638);
        container = findViewById(R.id.container);
        surfaceContainer = findViewById(2131296742);
        mediaController = (MediaControllerFragment) getSupportFragmentManager()
            .findFragmentById(2131296653);

        overlaySurface = findViewById(2131296740);
        // The overlay surface is placed above the video surface and gets a transparent pixel
        // format.
        overlaySurface.setZOrderMediaOverlay(true);
        SurfaceHolder holder = overlaySurface.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);

        infoView = findViewById(2131296741);
        statusOverlay = findViewById(2131296661);

        PlaybackManager.getInstance().getCurrentChannelHolder().addObserver(statusObserver);
        PlaybackServiceHolder.whenAvailable(this, new ServiceBoundConsumer(this));

        onNewIntent(getIntent());

        final FrameLayout controllerOverlay = container.findViewById(2131296501);
        final FrameLayout cast = container.findViewById(2131296677);
        uiAnimator = ViewVisibilityAnimator.of(controllerOverlay);
        castAnimator = ViewVisibilityAnimator.of(cast);

        // The insets listener is given the controller overlay and cast container to adjust.
        ViewCompat.setOnApplyWindowInsetsListener(container, new CutoutInsetsListener(controllerOverlay, cast));
    }

    /**
     * On Android O_MR1 and later the requested orientation is reset first. Observers and
     * FragmentBus entries are removed, and pending codes 2 and 5 are cancelled, so no delayed show
     * or hide runs after destruction.
     */
    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        playbackControls.reportStatus();

        mediaController.onActivityDestroyed();
        PlaybackManager.getInstance().getCurrentChannelHolder().removeObserver(statusObserver);
        // Disconnecting from the service is also deferred until the service is available.
        PlaybackServiceHolder.whenAvailable(this, new ServiceDisconnectConsumer(this));

        FragmentBus.unregister(this, settingsStore);
        FragmentBus.unregister(this, screenLayout);

        handler.removeMessages(2);
        handler.removeMessages(5);

        super.onDestroy();
    }

    /**
     * Pointer scroll events are handled only when the gesture handler is not in auto mode. A
     * negative vertical axis, such as -1.0, lowers the volume, and zero or above raises it. The
     * event counts as handled even when no service is bound.
     */
    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {
        boolean handled = false;

        if (!screenLayout.isAuto()
            && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
            && event.getAction() == MotionEvent.ACTION_SCROLL) {

            final PlaybackService srv = PlaybackServiceHolder.getService();
            if (srv != null) {
                final PlaybackController controller = srv.getPlayer();
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                    int step = SeekStep.STEP;
                    System.currentTimeMillis();
                    controller.volumeDown();
                } else {
                    int step = SeekStep.STEP;
                    System.currentTimeMillis();
                    controller.volumeUp();
                }
                System.currentTimeMillis();
            }
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // setIntent also replaces the pending item, before the service consumer attaches the
        // activity.
        setIntent(intent);

        PlaybackServiceHolder.whenAvailable(this, new AttachActivityConsumer(this));
    }

    @Override
    protected void onPause() {

        // The service hears about the pause and dialogs are paused before super.onPause runs.
        PlaybackServiceHolder.whenAvailable(this, new ActivityPauseConsumer(this));

        dialogManager.pause();

        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean inPictureInPicture, final Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);

        // Leaving picture-in-picture sets the flag that finish() checks; entering it refreshes the
        // play or pause action.
        if (!inPictureInPicture) leftPictureInPicture = true;
        else updatePipParams();

        PlaybackServiceHolder.whenAvailable(this, new VideoActivityServiceStartConsumer(this, inPictureInPicture));
    }

    @Override
    protected void onResume() {

        // The service consumer resumes with the pending item, and dialogs resume before
        // super.onResume.
        PlaybackServiceHolder.whenAvailable(this, new ResumeServiceConsumer(this));

        dialogManager.resume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The internet receiver and cast listener are registered here and removed again in onStop.
        PlaybackServiceHolder.whenAvailable(this, new AttachInetServiceConsumer(this));
        ChromecastService.getInstance(this).addListener(castListener, true);
    }

    @Override
    protected void onStop() {
        ChromecastService.getInstance(this).removeListener(castListener);
        PlaybackServiceHolder.whenAvailable(this, new ActivityStopConsumer(this));

        // Matches the registration made through attachInetService after onStart.
        InetReceiver.unregister(inetConsumer);

        super.onStop();
    }
}
