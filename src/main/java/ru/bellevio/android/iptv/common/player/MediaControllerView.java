/*
 * Builds the player's on-screen controls from an inflated layout. It installs a toolbar as the
 * activity's action bar, wires the play, previous, next and settings buttons, and shows either a
 * plain or a seekable progress bar. A runnable that reschedules itself pulls the position from the
 * progress controller, which it gets through ProgressBinder, and refreshes program info.
 * ProgressSeekListener pauses that loop while the user seeks and resumes it afterwards.
 * Playback-service events reach PlayerEventListener, which is added on service connect and removed
 * on disconnect, and they drive the play icon, enabled state and refreshes. Favorite, decoder and
 * tracks updates are held until the host builds the options menu through createOptionsMenu.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.gms.cast.framework.CastButtonFactory;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.icons.ChannelSettings;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.control.PlayerController;
import ru.bellevio.android.iptv.common.player.control.SeekStepper;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.progress.CatchupProgress;
import ru.bellevio.android.iptv.common.player.progress.MediaControllerCallbacks;
import ru.bellevio.android.iptv.common.player.progress.ProgressBinder;
import ru.bellevio.android.iptv.common.player.progress.ProgressController;
import ru.bellevio.android.iptv.common.player.progress.ProgressInfo;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.sleeptimer.SleepTimer;
import ru.bellevio.android.iptv.common.player.ui.ViewVisibilityAnimator;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.TintUtils;
import epg.core.model.program.ProgramInfo;

/**
 * Playback controls shown over the player: toolbar, buttons and progress bar.
 */
public class MediaControllerView extends FrameLayout implements MediaControllerCallbacks {

    /**
     * The listener on the "play" button.
     */
    private final View.OnClickListener playClickListener = new PlayButtonListener(this);

    /**
     * Holds the shared seek state. Its seeking flag makes both the progress loop and
     * updateProgress leave the bar alone while the user drags or steps it.
     */
    private final ProgressSeekListener seekListener = new ProgressSeekListener();

    /**
     * Progress loop posted on this view's handler. When not seeking it syncs the position. It
     * refreshes program info only while the main controls are shown and updateScheduled is still
     * set. While seeking nothing is synced and newPosition stays 0, so the next run comes a full
     * second later.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long newPosition = 0;
            if (!seekListener.isSeeking() && isMainVisible()) {
                newPosition = seekController.syncProgress();

                // A cleared updateScheduled stops the loop only on this branch. When the controls
                // are hidden, or a seek is active, the runnable reposts itself whatever the flag
                // says.
                if (!updateScheduled.get()) {
                    return;
                }

                ProgramInfo programInfo = seekController.getCatchupProgram();
                updateProgramInfo(programInfo);
            } else if (!seekListener.isSeeking()) {
                newPosition = seekController.syncProgress();
            }

            // Schedule the next update at the next whole second.
            postDelayed(progressUpdater, 1000 - (newPosition % 1000));
        }
    };

    private final PlayerEventListener playerEventListener = new PlayerEventListener();
    /**
     * Set by startProgressUpdates and cleared by cancelProgressUpdates and stopProgressUpdates.
     * progressUpdater reads it to decide whether to stop.
     */
    private final AtomicBoolean updateScheduled = new AtomicBoolean();

    /**
     * Hides and clears the overlay text when the message with what 1 arrives; showMessage queues
     * that message, and other codes are ignored. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private final Handler overlayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull final Message msg) {
            if (msg.what == 1) {
                overlayText.setText(null);
                overlayText.setVisibility(View.GONE);
            }
            return false;
        }
    });

    private AppCompatActivity activity;
    private PlayerController playerController;
    private ProgressController seekController;
    private DateFormat timeFormat;
    private View rootView;
    private ProgressBinder controllerHelper;

    private ImageButton playButton;
    ImageButton settingsButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton prevButton;
    private ImageButton nextButton;

    private MenuItem tracksMenuItem;
    private MenuItem castMenuItem;
    private SubMenu decoderSubMenu;

    private View progressContainer;
    private ProgressBar progressBar;
    private ProgressBar bufferProgressBar;

    private Toolbar toolbar;
    private ActionBar actionBar;

    private TextView programTimeText;
    private View focusView;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView iconView;

    private ViewVisibilityAnimator mainVisibility;
    private ViewVisibilityAnimator toolbarVisibility;
    private ViewVisibilityAnimator seekVisibility;
    private TextView overlayText;
    private MenuItem.OnMenuItemClickListener tracksClickListener;
    private DecoderListener decoderListener;
    private MenuItem.OnMenuItemClickListener castClickListener;
    private View.OnClickListener prevClickListener;
    private View.OnClickListener nextClickListener;
    private Runnable userActivityListener;

    private MenuItem favoriteItem;
    /**
     * Has three states: null hides the favorite menu item, while true and false choose its icon,
     * title and checked state.
     */
    private Boolean favorite;

    private View.OnClickListener homeClickListener;

    private Menu menu;
    /**
     * Holds the action from runWhenMenuReady that arrived before the tracks item existed.
     * createOptionsMenu runs it once that item is found, and only the latest action is kept.
     */
    private Runnable pendingMenuAction;

    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener;
    /**
     * Keeps the last decoder mode and cast state passed to updateDecoderMenu. This lets the
     * submenu be rebuilt when the menu is recreated, and lets repeat calls with unchanged input
     * return early.
     */
    private DecoderState decoderState;
    private PlayerHost host;

    /**
     * The context must be an AppCompatActivity, because the cast is unchecked. Views are looked up
     * before listeners and tint are applied, and the toolbar becomes the support action bar before
     * getSupportActionBar is read. The progress loop starts last, after every field it reads is
     * assigned.
     */
    public MediaControllerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        activity = (AppCompatActivity) context;
        playerController = PlayerController.fromContext(context);
        controllerHelper = new ProgressBinder(activity, this);
        seekController = controllerHelper.getController();
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // The layout is inflated without a parent and added below with MATCH_PARENT params, so it
        // fills this FrameLayout.
        rootView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.media_controller_view, null);

        View progressView = rootView.findViewById(R.id.player_progress);

        playButton = rootView.findViewById(R.id.play_pause_img);
        playButton.setOnClickListener(playClickListener);

        prevButton = rootView.findViewById(R.id.prev_btn);
        nextButton = rootView.findViewById(R.id.next_btn);

        progressContainer = rootView.findViewById(R.id.player_progress_container);

        // Starts with the plain bar. updateProgress switches to the seek bar once the data reports
        // both progress and seekability, and selectProgressBar stores the chosen bar in the field.
        ProgressBar progressBar = selectProgressBar(false);
        progressBar.setProgress(0);

        currentTimeText = rootView.findViewById(R.id.current_time);
        // Both time labels get a fixed width, so they do not resize as the digits change.
        reserveTextWidth(currentTimeText);

        totalTimeText = rootView.findViewById(R.id.total_time);
        reserveTextWidth(totalTimeText);

        programTimeText = rootView.findViewById(R.id.player_program_time);

        settingsButton = rootView.findViewById(R.id.settings);
        ColorStateList tint = ContextCompat.getColorStateList(context, R.color.media_controller_tint);
        ImageViewCompat.setImageTintList(settingsButton, tint);

        focusView = rootView.findViewById(R.id.focus);

        toolbar = rootView.findViewById(R.id.player_toolbar);
        toolbar.setEnabled(false);

        // Makes the toolbar the activity's action bar, so its menu and home button follow the
        // activity's options menu.
        activity.setSupportActionBar(toolbar);

        actionBar = activity.getSupportActionBar();

        // The title stays empty until setChannel supplies one. The up button is handled under
        // android.R.id.home in handleOptionsItem.
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (AppUtils.isBackButtonShown(activity)) {
            rootView.findViewById(R.id.back).setVisibility(VISIBLE);
        }

        // No navigation listeners exist yet, so previous and next both start disabled.
        updateButtonStates();

        titleText = rootView.findViewById(R.id.title);
        subtitleText = rootView.findViewById(R.id.subtitle);
        iconView = rootView.findViewById(R.id.icon);

        addView(rootView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mainVisibility = ViewVisibilityAnimator.of(this);

        toolbarVisibility = ViewVisibilityAnimator.of(toolbar);

        // The show and hide tasks are bound to the progress area's animator, separately from the
        // main and toolbar animators.
        seekVisibility = ViewVisibilityAnimator.of(progressView);
        seekVisibility.setShowAction(new MediaControllerShowTask(this));
        seekVisibility.setHideAction(new MediaControllerHideTask(this));

        overlayText = rootView.findViewById(R.id.player_overlay_text);

        // Starting the loop is the final step of construction.
        startProgressUpdates();
    }

    public static void onUserActivity(final MediaControllerView view) {
        view.notifyUserActivity();
    }

    /**
     * Formats a sample time of 12:59:59 with the locale time format, measures it unconstrained,
     * then clears the text and sets the label to 110% of that width. Example: a measured width of
     * 100 px gives a fixed width of 110. The parameter is used for both time labels, not just the
     * current time.
     */
    private void reserveTextWidth(final TextView currentTimeText) {
        Calendar maxTime = Calendar.getInstance();
        maxTime.set(Calendar.HOUR_OF_DAY, 12);
        maxTime.set(Calendar.MINUTE, 59);
        maxTime.set(Calendar.SECOND, 59);

        String text = timeFormat.format(maxTime.getTime());
        currentTimeText.setText(text);
        currentTimeText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int prefWidth = currentTimeText.getMeasuredWidth();
        currentTimeText.setText(null);
        currentTimeText.setWidth((int) (prefWidth * 1.1F));
    }

    /**
     * The tracks item shows only with two or more tracks. On API 26 and above its tooltip names
     * the selected track, cast to String. The tooltip is null when nothing is selected (index -1)
     * or the item is hidden. This needs tracksMenuItem, which only createOptionsMenu sets.
     */
    private void updateTracksTooltip(PlaybackController.TrackSelection tracks) {
        boolean showTracks = tracks.tracks.size() > 1;
        tracksMenuItem.setVisible(showTracks);
        if (Build.VERSION.SDK_INT >= 26) {
            String tooltip = null;
            if (showTracks && tracks.selected != -1) {
                tooltip = (String) tracks.tracks.get(tracks.selected);
            }
            tracksMenuItem.setTooltipText(tooltip);
        }
    }

    /**
     * Needs favoriteItem to exist. setFavorite checks this before calling, and handleOptionsItem
     * only reaches it from a click on that item.
     */
    @MainThread
    private void updateFavoriteItem() {
        if (favorite != null) {
            favoriteItem.setIcon(favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            favoriteItem.setTitle(favorite ? R.string.ac_remove_favorite : R.string.ac_add_favorite);
            favoriteItem.setChecked(favorite);
            favoriteItem.setVisible(true);
        } else
            favoriteItem.setVisible(false);
    }

    /**
     * A null or placeholder program clears the subtitle, the time range and the action bar
     * subtitle, and hides the buffer bar. A real program fills the subtitle and shows it in the
     * action bar only if the preference allows. It also shows its start and end in the locale time
     * format, such as "20:00 - 21:30", and reveals the buffer bar.
     */
    @MainThread
    private void updateProgramInfo(@Nullable final ProgramInfo program) {
        if (program == null || CatchupProgress.isPlaceholderProgram(activity, program)) {
            subtitleText.setText(null);
            programTimeText.setText(null);

            actionBar.setSubtitle(null);

            if (bufferProgressBar != null) {
                bufferProgressBar.setVisibility(INVISIBLE);
            }
            return;
        }

        String programName = program.getTitle();
        subtitleText.setText(programName);
        if (AppUtils.isProgramInTitle(activity)) {
            actionBar.setSubtitle(programName);
        } else {
            actionBar.setSubtitle(null);
        }

        String start = timeFormat.format(new Date(program.getStartTime()));
        String stop = timeFormat.format(new Date(program.getEndTime()));
        programTimeText.setText(String.format("%s - %s", start, stop));
        if (bufferProgressBar != null) {
            bufferProgressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the seek bar when seekable, otherwise the plain progress bar, hiding the other one.
     */
    @MainThread
    private ProgressBar selectProgressBar(boolean seekable) {
        // The current bar is reused only if its kind matches the request. Otherwise it is hidden
        // and the other kind is looked up. Example: with the plain bar current and seekable true,
        // the plain bar goes GONE and the seek bar becomes the field.
        ProgressBar result = progressBar;
        if (result != null) {
            if ((result instanceof SeekBar) != seekable) {
                result.setVisibility(GONE);
            } else {
                return result;
            }
        }

        // The buffer bar is looked up and tinted only once. It starts invisible until
        // updateProgramInfo shows it for a real program.
        if (bufferProgressBar == null) {
            bufferProgressBar = rootView.findViewById(R.id.player_progress_secondary);
            TintUtils.tintProgressBar(bufferProgressBar);
            bufferProgressBar.setVisibility(INVISIBLE);
        }
        // Both bars start with a range of 0 to 1000, which updateProgress later replaces with the
        // data's max.
        bufferProgressBar.setMax(1000);

        result = seekable ?
                rootView.findViewById(R.id.player_progress_primary_seek) :
                rootView.findViewById(R.id.player_progress_primary);

        TintUtils.tintProgressBar(result);
        result.setMax(1000);

        // Only the seek bar gets the seek listener and a key increment of 10,000.
        // ProgressSeekListener changes that increment as the user keeps stepping.
        if (result instanceof SeekBar) {
            SeekBar seeker = (SeekBar) result;
            seeker.setOnSeekBarChangeListener(seekListener);
            seeker.setKeyProgressIncrement(10 * 1000);
        }

        result.setVisibility(VISIBLE);

        // Stored so the next call can reuse it and so PlayerEventListener can reset its seek step.
        progressBar = result;
        return result;
    }

    /**
     * A null listener disables its button, so previous and next stay inactive until
     * setNavigationListeners supplies listeners.
     */
    private void updateButtonStates() {
        prevButton.setOnClickListener(prevClickListener);
        prevButton.setEnabled(prevClickListener != null);
        nextButton.setOnClickListener(nextClickListener);
        nextButton.setEnabled(nextClickListener != null);
    }

    /**
     * Enables the controls first, because setEnabled is what makes the buttons focusable. Then it
     * moves focus to play and reports user activity.
     */
    public static void focusPlayButton(final MediaControllerView view) {
        view.setEnabled(true);
        view.playButton.requestFocus();
        view.notifyUserActivity();
    }

    /**
     * Focus moves to the focus view only when the controller holds none or it sits in the toolbar;
     * focus already on a button is left alone. The progress loop restarts either way.
     */
    public static void restoreFocus(final MediaControllerView view) {
        if (!view.hasFocus() || view.toolbar.hasFocus()) {
            view.setEnabled(true);
            view.focusView.requestFocus();
        }
        view.startProgressUpdates();
    }

    public static void updateTracks(final MediaControllerView view, final PlaybackController.TrackSelection tracks) {
        view.updateTracksTooltip(tracks);
    }

    /**
     * Observes the tracks when enabled, otherwise hides the tracks menu item.
     */
    public void setTracksEnabled(boolean enabled) {
        if (enabled) {
            // When enabled, it subscribes a consumer bound to this view to track information
            // extracted from the player service.
            playerController.transformService(PlayerInfoExtractor.INSTANCE).observe(new MediaControllerServiceStateConsumer(this));
        } else {
            // The disabled branch hides the tracks item and clears its tooltip on API 26 and
            // above; tracksMenuItem must already exist.
            boolean showTracks = Collections.emptyList().size() > 1;
            tracksMenuItem.setVisible(showTracks);
            if (Build.VERSION.SDK_INT >= 26) {
                tracksMenuItem.setTooltipText(null);
            }
        }
    }

    public void setPlayIcon(final boolean playing) {
        playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Shows the cast item only with two or more tracks. Before the menu is created castMenuItem is
     * null, so nothing happens.
     */
    public void updateCastMenu(PlaybackController.TrackSelection tracks) {
        boolean showTracks = tracks.tracks.size() > 1;
        if (castMenuItem != null) {
            castMenuItem.setVisible(showTracks);
        }
    }

    /**
     * Inflates the controller menu and the main menu into the same Menu, then returns true so the
     * menu is shown. The menu is stored before the decoder submenu is rebuilt, because
     * updateDecoderMenu returns early without it. The tracks item is looked up before the pending
     * action runs. That action is not cleared, so it runs again the next time the menu is created.
     */
    public boolean createOptionsMenu(final MenuInflater inflater, final Menu menu) {
        inflater.inflate(R.menu.media_controller, menu);

        this.menu = menu;

        if (decoderState != null) {
            // Clears the attached flag so updateDecoderMenu skips its early return for unchanged
            // input and builds the submenu into this new menu.
            decoderState.menuAttached = false;
            updateDecoderMenu(decoderState.decoderMode);
        }

        inflater.inflate(R.menu.main, menu);

        menu.findItem(R.id.connect).setVisible(!ChromecastService.getInstance(activity).isConnected());

        // A non-zero remaining time goes into the stop item's title, formatted by formatTime.
        long time = SleepTimer.INSTANCE.getRemainingSeconds();
        if (time != 0) {
            menu.findItem(R.id.disableSleepTimer)
                    .setTitle(activity.getString(R.string.d_sleep_timer_stop_format, formatTime(time)));
        }

        favoriteItem = menu.findItem(R.id.add_favorite);
        updateFavoriteItem();
        tracksMenuItem = menu.findItem(R.id.tracks);
        if (pendingMenuAction != null) {
            pendingMenuAction.run();
        }

        castMenuItem = menu.findItem(R.id.cast_media_route);
        Context context = getContext();
        // The media route button is set up only when the cast service reports it available and the
        // preference enables it.
        if (ChromecastService.getInstance(context).isAvailable() &&
                AppPreferences.getInstance(context).isChromecastEnabled())
            CastButtonFactory.setUpMediaRouteButton(((Activity) context).getApplicationContext(),
                    menu, R.id.media_route_menu_item);
        return true;
    }

    /**
     * Formats seconds as [h:]mm:ss; the hour field appears only when non-zero and is not padded.
     * Example: 3725 gives 1 hour with 125 left, then 2 minutes and 5 seconds, so "1:02:05". An
     * input of 59 gives "00:59".
     */
    private static String formatTime(final long seconds) {
        long time = seconds;
        StringBuilder timeStr = new StringBuilder();

        final long hours = time / 3600;
        time -= hours * 3600;

        final long minutes = time / 60;
        time -= minutes * 60;

        if (hours > 0) {
            timeStr.append(hours).append(':');
        }
        if (minutes < 10) {
            timeStr.append('0');
        }
        timeStr.append(minutes).append(':');
        if (time < 10) {
            timeStr.append('0');
        }
        timeStr.append(time);

        return timeStr.toString();
    }

    /**
     * Returns true for items this controller consumes and false otherwise, so the caller can go on
     * handling the rest. The three decoder items are taken only while a decoder listener is set.
     * Each is sent to that listener's owner as a mode, and the submenu's checks are not changed
     * here.
     */
    public boolean handleOptionsItem(MenuItem item) {
        int itemId = item.getItemId();

        if (decoderListener != null) {
            if (itemId == R.id.decoder_hardware) {
                ((PlayerDecoderListener) decoderListener).owner.postScaleChange(StreamSettings.DecoderMode.HARDWARE);
                return true;
            } else if (itemId == R.id.decoder_hardware_plus) {
                ((PlayerDecoderListener) decoderListener).owner.postScaleChange(StreamSettings.DecoderMode.HARDWARE_PLUS);
                return true;
            } else if (itemId == R.id.decoder_sw) {
                ((PlayerDecoderListener) decoderListener).owner.postScaleChange(StreamSettings.DecoderMode.SOFTWARE);
                return true;
            }
        }

        // The cast and tracks items are consumed only when their click listeners were supplied
        // through setListeners.
        if (itemId == R.id.cast_media_route && castClickListener != null) {
            castClickListener.onMenuItemClick(item);
            return true;
        } else if (itemId == R.id.tracks && tracksClickListener != null) {
            tracksClickListener.onMenuItemClick(item);
            // After the tracks click, the tracks item is refreshed through runWhenMenuReady with
            // gone set to false.
            runWhenMenuReady(false);
            return true;
        } else if (itemId == R.id.add_favorite) {
            // The new value is the inverse of the item's checked state, which updateFavoriteItem
            // keeps in step with favorite. The owner of host is then told, so setListeners must
            // have set host first.
            favorite = !item.isChecked();
            updateFavoriteItem();
            ((PlayerHostAdapter) host).owner.setFavorite(favorite);
            return true;
        } else if (itemId == android.R.id.home) {
            // The home item is always consumed, even with no listener set.
            if (homeClickListener != null) {
                homeClickListener.onClick(this);
            }
            return true;
        }

        return false;
    }

    /**
     * Shows or hides the controller.
     */
    @MainThread
    public void setMainVisible(final boolean visible) {
        mainVisibility.setVisible(visible);
    }

    @MainThread
    public void setChannel(@NonNull final Channel channel) {
        // Sets the title text, the logo and, if the preference allows, the action bar title. It
        // then clears program info, so the previous channel's program does not linger until the
        // progress loop supplies the new one.
        String title = AppUtils.getChannelTitle(activity, channel);
        titleText.setText(title);
        ChannelSettings.getInstance(getContext())
                .loadLogo(iconView, channel.getLogo(), null);
        if (actionBar != null && AppUtils.isChannelInTitle(activity)) {
            actionBar.setTitle(title);
        }
        updateProgramInfo(null);
    }


    /**
     * Update the enabled state of Menu and show or hide it.
     *
     * @param mode can be null when the menu must be hidden.
     */
    public void updateDecoderMenu(StreamSettings.DecoderMode mode) {
        // Reads the cast state on every call, so a change in the cast connection alone is enough
        // to rebuild the submenu.
        boolean isCast = ChromecastService.getInstance(activity).isConnected();
        // Skips all work when the submenu is already attached for the same mode and the same cast
        // state.
        if (decoderState != null) {
            if (decoderState.menuAttached &&
                    decoderState.decoderMode == mode &&
                    decoderState.chromecastConnected == isCast)
                return;
        } else {
            decoderState = new DecoderState();
        }

        // The state is recorded even without a menu, so createOptionsMenu can rebuild from it
        // later.
        decoderState.decoderMode = mode;
        decoderState.chromecastConnected = isCast;

        if (menu == null)
            return;

        // A null mode hides the submenu. While casting, it shows only if cast transcoding is
        // enabled.
        boolean showMenu = mode != null && (!isCast ||
                AppPreferences.getInstance(activity).isCastTranscodingEnabled());

        // Any previous submenu is removed first, so at most one decoder submenu exists at a time.
        if (decoderSubMenu != null) {
            menu.removeItem(R.id.decoder_menu);
            decoderSubMenu = null;
            decoderState.menuAttached = false;
        }

        if (showMenu) {
            decoderState.menuAttached = true;
            decoderSubMenu = menu.addSubMenu(R.id.decoder_group, R.id.decoder_menu, 1, "");
            MenuItemCompat.setShowAsAction(decoderSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
            decoderSubMenu.add(0, R.id.decoder_hardware, 0, R.string.d_decoder_hardware);
            // Hardware-plus is offered only when not casting, so its item can be absent and is
            // null-checked below.
            if (!isCast) {
                decoderSubMenu.add(0, R.id.decoder_hardware_plus, 0, R.string.d_decoder_hardware_plus);
            }
            decoderSubMenu.add(0, R.id.decoder_sw, 0, R.string.d_decoder_sw);
            decoderSubMenu.setGroupCheckable(0, true, true);
            TintUtils.tintMenuItem(decoderSubMenu.getItem(), getContext(), getContext());

            MenuItem decoderHardware = decoderSubMenu.findItem(R.id.decoder_hardware);
            MenuItem decoderHardwarePlus = decoderSubMenu.findItem(R.id.decoder_hardware_plus);
            MenuItem decoderSw = decoderSubMenu.findItem(R.id.decoder_sw);

            // Every check is cleared first; the switch below then checks exactly one item and
            // copies its label to the submenu title. mode is non-null here because showMenu
            // requires it.
            decoderHardware.setChecked(false);
            if (decoderHardwarePlus != null) {
                decoderHardwarePlus.setChecked(false);
            }
            decoderSw.setChecked(false);

            switch (mode) {
                case HARDWARE:
                    decoderHardware.setChecked(true);
                    decoderSubMenu.getItem().setTitle(R.string.d_decoder_hardware);
                    break;
                case HARDWARE_PLUS:
                    // While casting, a hardware-plus mode is shown as software, because the
                    // hardware-plus item is not in the submenu.
                    if (isCast) {
                        decoderSw.setChecked(true);
                        decoderSubMenu.getItem().setTitle(R.string.d_decoder_sw);
                    } else {
                        if (decoderHardwarePlus != null)
                            decoderHardwarePlus.setChecked(true);
                        decoderSubMenu.getItem().setTitle(R.string.d_decoder_hardware_plus);
                    }
                    break;
                case SOFTWARE:
                    decoderSw.setChecked(true);
                    decoderSubMenu.getItem().setTitle(R.string.d_decoder_sw);
                    break;
            }
        }
    }

    /**
     * The value is stored even before the menu exists, and createOptionsMenu applies it later
     * through updateFavoriteItem.
     */
    @MainThread
    public void setFavorite(final Boolean favorite) {
        if (favorite != this.favorite) {
            this.favorite = favorite;
            // May be null when options menu is not created.
            if (favoriteItem != null) {
                updateFavoriteItem();
            }
        }
    }

    /**
     * Sets the action run on user activity.
     *
     * @param userActivityListener action run on user activity.
     */
    public void setUserActivityListener(final Runnable userActivityListener) {
        // Also creates the focus change listener. Until this is called, setFocusListenerEnabled
        // does nothing.
        this.userActivityListener = userActivityListener;
        focusChangeListener = new FocusChangeListener(this);
    }

    /**
     * Sets the listeners of the settings button, the menu items and the focus view.
     */
    public void setListeners(final View.OnClickListener tracksListener,
                             final MenuItem.OnMenuItemClickListener tracksClickListener,
                             final DecoderListener decoderListener,
                             final MenuItem.OnMenuItemClickListener castClickListener,
                             final View.OnClickListener focusListener,
                             final PlayerHost host) {
        // handleOptionsItem later casts host to PlayerHostAdapter and decoderListener to
        // PlayerDecoderListener, so callers must pass those kinds.
        settingsButton.setOnClickListener(tracksListener);
        this.tracksClickListener = tracksClickListener;
        this.decoderListener = decoderListener;
        this.castClickListener = castClickListener;

        focusView.setOnClickListener(focusListener);

        this.host = host;
    }

    public void setHomeListener(final View.OnClickListener listener) {
        homeClickListener = listener;
    }

    /**
     * Both buttons become visible. Each one is enabled only if its listener is non-null.
     */
    public void setNavigationListeners(final View.OnClickListener prevListener, final View.OnClickListener nextListener) {
        prevClickListener = prevListener;
        nextClickListener = nextListener;

        updateButtonStates();

        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the text for 1.5 s. Any pending hide message is removed before a new one is queued, so
     * each message restarts the timer. Example: messages at 0 s and 1.0 s keep the overlay up
     * until 2.5 s.
     */
    public void showMessage(final String message) {
        overlayText.setText(message);
        overlayText.setVisibility(VISIBLE);
        if (overlayHandler.hasMessages(1)) {
            overlayHandler.removeMessages(1);
        }
        overlayHandler.sendEmptyMessageDelayed(1, 1500);
    }

    /**
     * Updates progress bar and total time values.
     *
     * @param data contains progress.
     */
    @MainThread
    public void updateProgress(final ProgressInfo data) {
        // select seek or normal progress bar
        ProgressBar bar = selectProgressBar(data.hasProgress && data.seekable);

        // When there is no progress the container is hidden but still laid out, so the views
        // around it keep their positions.
        progressContainer.setVisibility(data.hasProgress ? View.VISIBLE : View.INVISIBLE);
        if (!data.hasProgress) {
            totalTimeText.setText("");
            currentTimeText.setText("");

            // With the bar container hidden, focus goes to the focus view if the seek area is
            // shown and the controller holds none.
            if (isSeekVisible() && !hasFocus()) {
                focusView.requestFocus();
            }
        }

        totalTimeText.setText(data.totalTime);
        currentTimeText.setText(data.currentTime);

        // While the user seeks, only the labels update; the bar keeps the user's position instead
        // of jumping back.
        if (seekListener.isSeeking()) {
            return;
        }

        int max = data.max;
        bar.setMax(max);
        // For ranges above 10,000, a seek bar's key step is reset to 10,000.
        if (data.max > 10000) {
            if (bar instanceof SeekBar) {
                ((SeekBar) bar).setKeyProgressIncrement(10 * 1000);
            }
        }

        bar.setProgress(data.progress);
        bar.setVisibility(View.VISIBLE);

        // The buffer bar mirrors the primary bar's range and progress.
        if (bufferProgressBar != null) {
            bufferProgressBar.setMax(data.max);
            bufferProgressBar.setProgress(data.progress);
        }
    }

    @MainThread
    public void setActionsEnabled(final boolean enabled) {
        // Shows or hides the toolbar, the progress area and the whole controller together.
        toolbarVisibility.setVisible(enabled);
        seekVisibility.setVisible(enabled);
        mainVisibility.setVisible(enabled);
    }

    public void setGestureListeners(Runnable onTap, Runnable onLongClick) {
        // Binds the given actions to the main animator's show and hide hooks, replacing any set
        // before.
        mainVisibility.setShowAction(onTap);
        mainVisibility.setHideAction(onLongClick);
    }

    @MainThread
    public void startProgressUpdates() {
        // The flag is set before posting, so the first run is not stopped by the updateScheduled
        // check.
        updateScheduled.set(true);
        post(progressUpdater);
    }

    public void requestPlaybackInfo() {
        // Applies the toggle consumer to the player, then runs a title task bound to this view
        // once the player is ready.
        PlayerController.fromContext(getContext())
                .observePlayer(PlayerToggleConsumer.INSTANCE)
                .runWhenReady(new MediaControllerViewTitleTask(this));
    }

    /**
     * Runs the action once the tracks menu item exists.
     */
    public void runWhenMenuReady(final boolean gone) {
        // Runs the action at once if the tracks item exists. Otherwise it replaces any earlier
        // pending action, and createOptionsMenu runs it later.
        Runnable action = new MediaControllerDisplayTask(this, gone);
        if (tracksMenuItem != null) {
            action.run();
        } else {
            pendingMenuAction = action;
        }
    }

    /**
     * Posts the visibility task to the activity's UI thread, so it can be called from event
     * callbacks; the context must be an Activity.
     */
    public void setPlaying(final boolean visible) {
        ((Activity) getContext()).runOnUiThread(new ControllerVisibilityTask(this, visible));
    }

    public void updateCastButton(boolean visible) {
        // When visible, cast menu updates follow the track data from the player service. When
        // hidden, the cast item is hidden if the menu exists.
        if (visible) {
            playerController.transformService(PlayerStateExtractor.INSTANCE)
                    .observe(trackList -> updateCastMenu((PlaybackController.TrackSelection) trackList));
        } else if (castMenuItem != null) {
            castMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the first down event of a key press counts as user activity. Repeats, key-ups and
        // the volume and camera keys do not, so holding a key reports just once. The event is then
        // dispatched normally either way.
        final int key = event.getKeyCode();
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (uniqueDown
            && key != KeyEvent.KEYCODE_VOLUME_DOWN
            && key != KeyEvent.KEYCODE_VOLUME_UP
            && key != KeyEvent.KEYCODE_VOLUME_MUTE
            && key != KeyEvent.KEYCODE_CAMERA) {
            notifyUserActivity();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Previous and next stay disabled without listeners, even when enabled is true. Focusability
     * is only ever set to true here, so disabling the controls leaves the buttons focusable.
     */
    @Override
    @Deprecated
    public void setEnabled(final boolean enabled) {
        // Dispatch to superclass
        super.setEnabled(enabled);

        // Set enabled state
        playButton.setEnabled(enabled);
        prevButton.setEnabled(enabled && prevClickListener != null);
        nextButton.setEnabled(enabled && nextClickListener != null);

        // While a cast session is connected, the settings button stays disabled whatever the
        // argument.
        boolean chromecastConnected = ChromecastService.getInstance(activity).isConnected();

        if (chromecastConnected)
            settingsButton.setEnabled(false);
        else
            settingsButton.setEnabled(enabled);

        // Set focus data only when enabled
        if (enabled) {
            focusView.setFocusable(true);
            playButton.setFocusable(true);
            prevButton.setFocusable(true);
            nextButton.setFocusable(true);
            settingsButton.setFocusable(true);

            // Touch-mode focus is added only where AppUtils reports that the device needs it.
            if (AppUtils.needsTouchFocus(activity)) {
                focusView.setFocusableInTouchMode(true);
                playButton.setFocusableInTouchMode(true);
                prevButton.setFocusableInTouchMode(true);
                nextButton.setFocusableInTouchMode(true);
                settingsButton.setFocusableInTouchMode(true);
            }
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reports this class's name to accessibility services instead of FrameLayout's.
        return MediaControllerView.class.getName();
    }

    public void refreshServiceState(boolean paused) {
        // When paused is true the pause consumer is applied; otherwise play is called on the
        // controller. In both cases the title task runs once the player is ready.
        PlayerController.fromContext(getContext())
                .observePlayer(paused ? PlayerPauseConsumer.INSTANCE : (Consumer<PlaybackController>) PlaybackController::play)
                .runWhenReady(new MediaControllerViewTitleTask(this));
    }

    public ViewVisibilityAnimator.VisibilityState getSeekState() {
        // Returns the progress area animator's state.
        return seekVisibility.getState();
    }

    /**
     * Last inputs to updateDecoderMenu, plus whether the submenu is currently in the menu.
     */
    private static class DecoderState {
        boolean menuAttached;
        StreamSettings.DecoderMode decoderMode;
        boolean chromecastConnected;
    }

    /**
     * Declares no methods; handleOptionsItem casts instances to PlayerHostAdapter to reach their
     * owner.
     */
    interface PlayerHost {
    }

    /**
     * Declares no methods; handleOptionsItem casts instances to PlayerDecoderListener to reach
     * their owner.
     */
    public interface DecoderListener {
    }

    /**
     * Handles playback-service events. View work goes through runOnUi or setPlaying, both of which
     * post to the activity's UI thread.
     */
    class PlayerEventListener implements ru.bellevio.android.iptv.common.player.event.PlayerEventListener {
        final MediaControllerView controllerView = MediaControllerView.this;

        @Override
        public void onPlayerEvent(PlayerEvent event) {
            // The cases match PlayerEvent by ordinal, so reordering or inserting constants in
            // that enum silently changes which branch each event takes.
            switch (event.ordinal()) {
                case 4:
                    setPlaying(true);
                    break;
                case 5:
                    setPlaying(false);
                    break;
                case 6:
                    // Clears the seeking flag and resets the key step before the play icon is
                    // updated.
                    seekListener.resetSeekStep(progressBar);
                    setPlaying(false);
                    break;
                case 11:
                    runOnUi(MediaControllerView.this, new MediaControllerUpdateTask(MediaControllerView.this));
                    setPlaying(true);
                    break;
                case 15:
                    // The enable and disable tasks receive this listener rather than the view.
                    runOnUi(MediaControllerView.this, new MediaControllerEnableTask(this));
                    break;
                case 16:
                    runOnUi(MediaControllerView.this, new MediaControllerDisableTask(this));
                    break;
                case 18:
                    seekListener.resetSeekStep(progressBar);
                    // fall through
                case 17:
                    // Posts the progress loop directly, without setting updateScheduled, then
                    // refreshes the view on the UI thread.
                    MediaControllerView.this.post(progressUpdater);
                    runOnUi(MediaControllerView.this,
                            new ViewRefreshRunnable(MediaControllerView.this));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the action to the UI thread of the view's activity; the view's context must be an
     * Activity.
     */
    static void runOnUi(final MediaControllerView view, final Runnable action) {
        Activity activity = (Activity) view.getContext();
        activity.runOnUiThread(action);
    }

    private class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Picks the key increment from the seek position, and supplies the first step after a
         * reset.
         */
        private final SeekStepper seekStepper = new SeekStepper(new int[]{10000, 20, 30000, 50, 60000});

        /**
         * True from the start of a touch or key seek until resetSeekStep.
         */
        private boolean seeking;

        boolean isSeeking() {
            return seeking;
        }

        /**
         * Ends a seek by clearing the flag and setting a seek bar's key increment back to the
         * first step.
         */
        public void resetSeekStep(ProgressBar progressBar) {
            seeking = false;
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressBar;
                seeker.setKeyProgressIncrement(seekStepper.getFirstStep());
            }
        }

        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // The requested progress is clamped by the progress controller using the current
            // wall-clock time before anything moves.
            int position = seekController.clampSeekProgress(bar, progress, System.currentTimeMillis());

            // Treats each user change as the start of a seek. This cancels the progress loop even
            // for key presses, which never trigger onStartTrackingTouch.
            onStartTrackingTouch(bar);
            seeking = true;

            // Each step sets the next key increment from the new position.
            bar.setKeyProgressIncrement(seekStepper.nextStep(position));

            seekController.seekTo(position, System.currentTimeMillis());
        }

        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            notifyUserActivity();
            seeking = true;

            cancelProgressUpdates(MediaControllerView.this);
            seekController.onSeekStarted();
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            // Done seeking
            resetSeekStep(bar);

            // The play icon is corrected from the service's player when a service exists; without
            // one the icon is left as it is.
            PlaybackService service = PlaybackServiceHolder.getService();
            if (service != null) {
                setPlaying(service.getPlayer().isPlaying());
            }

            notifyUserActivity();
            // Continue updates.
            startProgressUpdates();
        }
    }

    /**
     * Clears the flag and removes any posted run of the loop. IllegalArgumentException from
     * removeCallbacks is only logged.
     */
    static void cancelProgressUpdates(MediaControllerView view) {
        AtomicBoolean updateScheduled = view.updateScheduled;
        updateScheduled.set(false);
        try {
            view.removeCallbacks(view.progressUpdater);
        } catch (IllegalArgumentException e) {
            Log.w("MediaController", "already removed");
        }
    }

    /**
     * Acts only while the seek area is shown; otherwise the flag and the posted loop stay as they
     * are.
     */
    public void stopProgressUpdates() {
        if (isSeekVisible()) {
            updateScheduled.set(false);
            try {
                removeCallbacks(progressUpdater);
            } catch (IllegalArgumentException e) {
                Log.w("MediaController", "already removed");
            }
        }
    }

    public void onServiceDisconnected(PlaybackService service) {
        // Stops this view's event listener from receiving further service events.
        service.removeListener(playerEventListener);
    }

    public void onServiceConnected(PlaybackService service) {
        // Registers for events first, then asks the player to update its state, so the controls
        // can catch up right after connecting.
        service.addListener(playerEventListener);
        service.getPlayer().updateState();
    }

    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Only a move between two views counts as activity; focus gained from nothing or lost to
        // nothing is ignored. userActivityListener must be set.
        if (oldFocus != null && newFocus != null) {
            userActivityListener.run();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binds the progress helper and hands a consumer bound to this view to the service holder
        // for when the service becomes available.
        controllerHelper.bind();
        PlaybackServiceHolder.whenAvailable(activity, new MediaControllerServiceUpdateConsumer(this));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Reads the action bar height and the toolbar title and subtitle appearances again from
        // the toolbar's theme, because configuration changes can alter them. A zero or missing
        // value leaves the toolbar as it is.
        super.onConfigurationChanged(newConfig);

        if (toolbar == null)
            return;

        Context context = toolbar.getContext();

        TypedArray array = context.obtainStyledAttributes(
                new int[]{com.google.android.material.R.attr.actionBarSize});
        int actionBarSize = array.getDimensionPixelSize(0, 0);
        // Each TypedArray is recycled right after its single value is read.
        array.recycle();
        if (actionBarSize != 0) {
            toolbar.setMinimumHeight(actionBarSize);
        }

        array = context.obtainStyledAttributes(androidx.appcompat.R.style.Widget_AppCompat_Toolbar,
                new int[]{androidx.appcompat.R.attr.titleTextAppearance});
        int titleTextStyle = array.getResourceId(0, 0);
        array.recycle();
        if (titleTextStyle != 0) {
            toolbar.setTitleTextAppearance(context, titleTextStyle);
        }

        array = context.obtainStyledAttributes(androidx.appcompat.R.style.Widget_AppCompat_Toolbar,
                new int[]{androidx.appcompat.R.attr.subtitleTextAppearance});
        int subtitleTextStyle = array.getResourceId(0, 0);
        array.recycle();
        if (subtitleTextStyle != 0) {
            toolbar.setSubtitleTextAppearance(context, subtitleTextStyle);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes the attach steps: it unbinds the helper, passes a consumer to the service holder
        // and drops a pending overlay hide, so the handler does not touch the view after detach.
        super.onDetachedFromWindow();
        controllerHelper.unbind();
        PlaybackServiceHolder.whenAvailable(activity, new MediaControllerServiceConsumer(this));
        overlayHandler.removeMessages(1);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Touches are not consumed here, so they fall through to the views behind the controller.
        return false;
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent ev) {
        // Trackball movement counts as user activity but is not consumed.
        notifyUserActivity();
        return false;
    }

    public void setFocusListenerEnabled(boolean enabled) {
        if (focusChangeListener == null) {
            return;
        }
        // Removes before adding, so the listener is never registered twice. Passing false just
        // removes it.
        ViewTreeObserver observer = getViewTreeObserver();
        observer.removeOnGlobalFocusChangeListener(focusChangeListener);
        if (enabled) {
            observer.addOnGlobalFocusChangeListener(focusChangeListener);
        }
    }

    private void notifyUserActivity() {
        // Copies the field to a local so the null check and the call use the same reference.
        Runnable listener = userActivityListener;
        if (listener != null) {
            listener.run();
        }
    }

    public boolean isMainVisible() {
        // Reports the main animator's shown state, which progressUpdater uses to decide whether to
        // refresh program info.
        return mainVisibility.isShown();
    }

    public boolean isSeekVisible() {
        // Reports the progress area's shown state, which updateProgress and stopProgressUpdates
        // check.
        return seekVisibility.isShown();
    }
}
