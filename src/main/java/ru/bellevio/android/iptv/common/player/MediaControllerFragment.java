/*
 * Drives the player's on-screen controls: the controller view, the channel panel, a clock, a
 * screen lock and the options menu, plus key handling for remotes and keyboards. Timing runs
 * through one main-looper Handler whose HIDE_CONTEXT_MENU message hides the controller after the
 * preference delay, unless playback state keeps it up. showControllerFor and scheduleHide re-arm
 * that message. The view fields are bound in onViewCreated, and most methods assume it has already
 * run. The lock flag goes through saved state, and onDestroy undoes the registrations made in
 * onViewCreated.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;
import ru.bellevio.android.iptv.common.player.dialog.NumberInputDialog;
import ru.bellevio.android.iptv.common.player.dialog.PlayerSettingsDialog;
import ru.bellevio.android.iptv.common.player.event.MachineState;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.ui.ViewVisibilityAnimator;
import ru.bellevio.android.iptv.common.player.sleeptimer.SleepTimer;
import ru.bellevio.android.iptv.common.player.sleeptimer.SleepTimerDialog;
import ru.bellevio.android.iptv.common.provider.IptvDatabaseHelper;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.tvg.ProgramViewModel;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppUtils;

/**
 * Listens to player events, preference changes, the current playback item and the channel panel
 * being hidden; each of these ends up showing, hiding or updating the controller.
 */
public class MediaControllerFragment extends Fragment implements PlayerEventListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Observer<PlaybackItem>, MediaControllerChannelsFragment.OnHiddenListener {

    public static final int defaultCode = 0;

    /**
     * Message codes for the handler below; removeMessages with the same code cancels the pending
     * work.
     */
    private static final int HIDE_CONTEXT_MENU = 1;
    private static final int OPEN_CHANNELS_FRAGMENT = 3;
    private static final int UPDATE_MENU = 4;

    private MediaControllerView controllerView;
    private MediaControllerChannelsFragment channelsFragment;

    private TextView clockView;

    //State
    private boolean screenLocked;

    /**
     * Unlock button; shown only while the screen is locked and the controller has just been woken.
     */
    private View lockView;
    private ProgramViewModel viewModel;
    /**
     * Item last applied by setChannel, or null once the activity is gone; the favorite loader
     * reads its channel id.
     */
    private PlaybackItem currentChannel;


    /**
     * Read on every call, so a changed timeout takes effect the next time the hide timer is armed;
     * passed straight to sendEmptyMessageDelayed, so it is in milliseconds.
     */
    private long getHideDelay() {
        return AppPreferences.getInstance(getContext()).getVideoPlayerUiTimeout();
    }


    /**
     * Given to the controller view as its user-activity listener in onViewCreated.
     */
    private final Runnable hideRunnable = new MediaControllerFragmentTask(this);

    /**
     * Bound to the main looper so every message, and the view work it does, runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {

            switch (msg.what) {
                case HIDE_CONTEXT_MENU:
                    // While locked, the timeout also hides the unlock button; the next
                    // showControllerFor brings the button back.
                    if (screenLocked) {
                        hideController();
                        lockView.setVisibility(View.GONE);
                    } else if (channelsFragment.isPlayerPanelShown() && !viewModel.isOpen()) {
                        boolean hide = false;
                        // While casting, the controller hides at once whatever the local player
                        // state is.
                        if (ChromecastService.getInstance(getContext()).isConnected())
                            hide = true;
                        else {
                            PlaybackService service = PlaybackServiceHolder.getService();
                            if (service != null) {
                                MachineState state =
                                        service.getEventDispatcher().getState();
                                // Only Showing or Error let it hide; in any other state the timer
                                // is re-armed, so the controller checks again after each full
                                // delay until one of these states is reached.
                                if (state == MachineState.Showing
                                        || state == MachineState.Error)
                                    hide = true;
                            }
                        }
                        if (hide)
                            hideController();
                        else
                            scheduleHide(true);
                    }
                    break;
                case OPEN_CHANNELS_FRAGMENT:
                    resetChannelsPanel();
                    break;
                // Self-repeating: it invalidates the menu and posts itself again one second later,
                // and stops only once getActivity returns null or the messages are removed.
                case UPDATE_MENU:
                    Activity activity = getActivity();
                    boolean update = false;
                    if (activity != null) {
                        activity.invalidateOptionsMenu();
                        update = true;
                    }
                    if (update)
                        handler.sendEmptyMessageDelayed(UPDATE_MENU, 1000);
            }
            return true;
        }
    });

    /**
     * While the list scrolls, showControllerFor(0) keeps the controller up with no hide timer;
     * when scrolling goes idle the default delay is armed again.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                showControllerDefault();
            else
                showControllerFor(0);
        }
    };


    /**
     * Only the favorite column is needed for the favorite button.
     */
    private static final String[] favoriteProjection = new String[]{"favorite"};
    /**
     * Loads the current channel's favorite flag and pushes it to the controller's favorite button.
     */
    private class ChannelsLoaderCallbacks implements LoaderManager.LoaderCallbacks
    {
        @NonNull
        @Override
        public Loader onCreateLoader(final int id, final Bundle args) {
            // currentChannel must be non-null here; setChannel sets it just before restarting this
            // loader.
            Channel channel = currentChannel.getChannel();
            return new CursorLoader(requireContext(), ProviderUris.getInstance().getChannelsUri(), favoriteProjection,
                    "channels._id=?", new String[]{String.valueOf(
                            channel.getId())},
                    null
            );
        }

        @Override
        public void onLoadFinished(@NonNull final Loader loader, final Object dataObject) {
            Cursor data = (Cursor)dataObject;

            boolean favorite = false;
            // An empty cursor or a NULL value counts as not favorite; any nonzero value counts as
            // favorite.
            if (data != null && data.moveToFirst()) {
                int pos = data.getColumnIndex("favorite");
                if (!data.isNull(pos) && data.getInt(pos) != 0) {
                    favorite = true;
                }
            }

            controllerView.setFavorite(favorite);
        }

        /**
         * The cursor is never kept, so there is nothing to release.
         */
        @Override
        public void onLoaderReset(@NonNull final Loader loader) {
        }
    }

    /**
     * Picks the clock view for the clock preference and starts the once-a-second tick that writes
     * the time into it.
     */
    private void updateClock() {

        // The previous clock view is hidden first, so switching modes never leaves both clocks
        // visible.
        if (clockView != null) {
            clockView.setVisibility(View.GONE);
        }
        View view = getView();
        if (view == null) return;

        Context context = getContext();
        if (context == null) return;

        // The branches follow the enum ordinal, so reordering AppPreferences.ClockMode would
        // change which view each mode uses.
        switch (AppPreferences.getInstance(context).getClockMode().ordinal()) {
            // clock is shown while the controller is hidden
            case 2:
                clockView = view.findViewById(R.id.clock);
                if (!controllerView.isMainVisible()) {
                    clockView.setVisibility(View.VISIBLE);
                }
                break;

            // clock is shown together with the controller
            case 1:
                clockView = view.findViewById(R.id.ui_clock);
                if (controllerView.isMainVisible()) {
                    clockView.setVisibility(View.VISIBLE);
                }
                break;

            // clock is off
            case 0:
                // Stops the tick and clears the field, so updateClockVisibility returns early
                // while the clock is off.
                controllerView.removeCallbacks(clockRunnable);
                clockView = null;
                return;
        }
        // Writes the time once right away; the runnable then posts itself again every second.
        clockRunnable.run();
    }

    /**
     * Formats the current time in the locale's short time style into whichever view clockView
     * holds at that moment. It reposts itself on controllerView, so removeCallbacks on that view
     * stops it.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            clockView.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
            controllerView.postDelayed(this, 1000);
        }
    };

    /**
     * Registered with SleepTimer in onViewCreated and removed in onDestroy.
     */
    private final Runnable sessionRunnable = new InvalidateMenuRunnable(this);

    /**
     * Cancels a pending panel open. With the player panel up, it drops overlays without entering
     * fullscreen and scrolls the list to the current channel. The scroll listener is removed
     * before it is added, so it is never registered twice.
     */
    @MainThread
    void resetChannelsState() {
        handler.removeMessages(OPEN_CHANNELS_FRAGMENT);
        if (channelsFragment.isPlayerPanelShown()) {
            hideOverlays(false);
            getPlayerController().getAdapter().scrollToCurrent(true, true);
            RecyclerView channelsView = getPlayerController().getRecyclerView();
            channelsView.removeOnScrollListener(scrollListener);
            channelsView.addOnScrollListener(scrollListener);
        }

        channelsFragment.showControls();
    }


    /**
     * Only whether delay is zero matters: nonzero arms the timer with getHideDelay(), while zero
     * cancels any pending hide and leaves the controller up.
     */
    private void showControllerNow(final long delay) {
        controllerView.setFocusListenerEnabled(true);

        VideoActivity videoActivity = (VideoActivity)requireActivity();
        videoActivity.setFullscreen(false);
        scheduleHide(delay != 0);
    }

    /**
     * Returns true when the seek controls or the main panel were actually visible; viaUi also puts
     * the activity into fullscreen.
     */
    @MainThread
    public boolean hideOverlays(final boolean viaUi) {
        boolean changed = false;
        if (controllerView.isSeekVisible()) {
            controllerView.setFocusListenerEnabled(false);
            controllerView.setActionsEnabled(false);
            changed = true;
        }
        if (controllerView.isMainVisible()) {
            controllerView.setMainVisible(false);
            changed = true;
        }

        VideoActivity activity = (VideoActivity) getActivity();
        if (viaUi && activity != null)
            activity.setFullscreen(true);

        return changed;
    }

    /**
     * The inner channel list held by the channel panel fragment.
     */
    PlayerChannelsFragment getPlayerController() {
        return channelsFragment.getChannelsFragment();
    }

    public MediaControllerChannelsFragment getChannelsFragment() {
        return channelsFragment;
    }

    @Deprecated
    public MediaControllerView getControllerView() {
        return controllerView;
    }

    /**
     * Hides only when the activity is attached and either nothing is casting, the screen is
     * locked, or the window is in picture-in-picture. Because of short-circuiting, hideOverlays
     * runs only when those checks pass, and its result is returned.
     */
    @MainThread
    public boolean hideController() {
        VideoActivity activity = (VideoActivity) getActivity();
        return activity != null && (!ChromecastService.getInstance(getContext()).isConnected()
                || screenLocked
                || activity.isInPictureInPictureMode()) && hideOverlays(true);
    }

    /**
     * A null item or a missing or finishing activity only clears currentChannel. The group is
     * applied on every call, but the selection, the info runnable, the favorite reload and the
     * selection reset happen only when the channel differs.
     */
    public void setChannel(PlaybackItem channel) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || channel == null) {
            currentChannel = null;

            return;
        }

        final Channel channelObject = channel.getChannel();
        getPlayerController().setGroup(channelObject.getGroup());
        // The first call, with no current channel, always counts as a change.
        if (currentChannel == null || !channelObject.isSame(currentChannel.getChannel())) {
            getPlayerController().setSelection(channelObject.getPosition());
            currentChannel = channel;

            activity.runOnUiThread(new FragmentActionRunnable(this, channelObject));
            // Update favorite button
            getLoaderManager().restartLoader(12, null, loaderCallbacks);
            channelsFragment.resetSelection(false);
        }
    }

    /**
     * Called from a controller gesture.
     */
    public void showUiClock() {
        updateClockVisibility(AppPreferences.ClockMode.UI);
    }

    public void showAlwaysClock() {
        updateClockVisibility(AppPreferences.ClockMode.ALWAYS);
    }

    /**
     * Stops playback and closes the player.
     */
    public void onExitClick(View view) {
        stopAndFinish();
    }

    /**
     * Clears the lock and hides the button, then shows the controller with the normal timer.
     */
    public void onUnlockClick(View view) {
        screenLocked = false;
        lockView.setVisibility(View.GONE);
        showControllerDefault();
    }

    public void setChannelInfo(Channel channel){

        controllerView.setChannel(channel);
    }

    /**
     * Only with the auto-hide preference on. The pending message is replaced, so calls within 500
     * ms of each other lead to one resetChannelsPanel.
     */
    public void scheduleChannelsOpen() {
        Context context = getContext();
        AppPreferences preferences = AppPreferences.getInstance(context);
        if (preferences.isAutohideChannelsList()) {
            handler.removeMessages(OPEN_CHANNELS_FRAGMENT);
            handler.sendEmptyMessageDelayed(OPEN_CHANNELS_FRAGMENT, 500);
        }
    }

    /**
     * Shows controller with default delay.
     */
    @MainThread
    public boolean showControllerDefault() {
        return showControllerFor(getHideDelay());
    }

    /**
     * Returns whether the key or touch should count as consumed. While locked, it hides the
     * controller, shows the unlock button and arms the timer that hides the button again.
     * Otherwise it returns false with the panel hidden, the program view open or in
     * picture-in-picture. It returns true only when the seek controls were hidden and the
     * controller was disabled, so a first D-pad press on a disabled controller just wakes the UI.
     */
    @MainThread
    public boolean showControllerFor(final long delay) {
        if (screenLocked) {
            hideController();
            lockView.setVisibility(View.VISIBLE);

            handler.removeMessages(HIDE_CONTEXT_MENU);
            handler.sendEmptyMessageDelayed(HIDE_CONTEXT_MENU, getHideDelay());
            return true;
        }

        Activity activity = getActivity();
        if (activity != null) {
            if (!channelsFragment.isPlayerPanelShown() || viewModel.isOpen())
                return false;

            // isInPictureInPictureMode exists only from API 24, so older devices skip the check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInPictureInPictureMode()) {
                // Report whether the controller was disabled before being shown
                boolean needPerformClick = false;
                if (!controllerView.isSeekVisible()) {
                    needPerformClick = !controllerView.isEnabled();
                    controllerView.setActionsEnabled(true);
                }
                showControllerNow(delay);

                return needPerformClick;
            }
        }
        return false;
    }

    /**
     * Does not check the lock or the panel, unlike showControllerFor.
     */
    public void showControllerAndScheduleHide() {
        controllerView.setMainVisible(true);
        scheduleHide(true);
    }

    /**
     * Dispatches on the enum ordinal, so the cases depend on the order of PlayerEvent. Ordinal 11
     * re-arms the hide timer only if one is already pending, so a controller held open stays open.
     */
    @Override
    public void onPlayerEvent(PlayerEvent event) {
        switch (event.ordinal()) {
            case 1:
                controllerView.updateCastButton(true);
                break;
            case 3:
                controllerView.updateCastButton(false);
                controllerView.runWhenMenuReady(false);
                PlaybackService service = PlaybackServiceHolder.getService();
                if (service != null) {
                    controllerView.updateDecoderMenu(service.getPlayer().getPlayerType());
                }
                break;

            case 11:
                if(handler.hasMessages(HIDE_CONTEXT_MENU)) {
                    scheduleHide(true);
                }
                controllerView.runWhenMenuReady(true);
                break;
        }
    }

    /**
     * Always cancels the pending hide; with delayed false the controller stays until something
     * arms the timer again.
     */
    private void scheduleHide(boolean delayed) {
        handler.removeMessages(HIDE_CONTEXT_MENU);
        if (delayed) {
            handler.sendEmptyMessageDelayed(HIDE_CONTEXT_MENU, getHideDelay());
        }
    }

    /**
     * Does nothing while the clock is off. An ALWAYS request is shown only if the preference is
     * ALWAYS; for example, with the UI preference the current clock is hidden and the method
     * returns. Because the clockView field is swapped, the running tick then updates the new view.
     */
    private void updateClockVisibility(AppPreferences.ClockMode mode) {
        if (clockView == null) return;

        Context context = getContext();
        if (context == null) return;

        clockView.setVisibility(View.GONE);
        final View view = getView();
        if (view != null) {
            int id;
            if (mode == AppPreferences.ClockMode.ALWAYS) {
                if (AppPreferences.getInstance(context).getClockMode() != AppPreferences.ClockMode.ALWAYS)
                    return;
                id = R.id.clock;
            } else {
                id = R.id.ui_clock;
            }
            clockView = view.findViewById(id);
        }
        clockView.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
        clockView.setVisibility(View.VISIBLE);
    }

    /**
     * May be called on any thread, so the work is posted to the controller view's thread.
     */
    @AnyThread
    @Override
    public void onChanged(final PlaybackItem channel) {
        controllerView.post(new SetChannelRunnable(this, channel));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        controllerView.createOptionsMenu(inflater, menu);
        Context context = requireContext();
        // The lock item is hidden in TV mode, and the repeat item is shown only when AppUtils
        // allows it for this context.
        menu.findItem(R.id.menu_lock).setVisible(!AppPreferences.getInstance(context).isTvMode());
        menu.findItem(R.id.menu_session_repeat).setVisible(AppUtils.canRepeatSession(context));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_controller_fragment, container, false);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Undoes onViewCreated: detaches from the service once it is available, stops the clock tick,
     * unregisters the preference listener, cancels every handler message so none touches views
     * afterwards, releases the sleep timer and stops observing the current channel.
     */
    @Override
    public void onDestroy() {
        Context context = requireContext();
        PlaybackServiceHolder.whenAvailable(context, new ServiceDetachConsumer(this));

        controllerView.removeCallbacks(clockRunnable);
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
        handler.removeMessages(HIDE_CONTEXT_MENU);
        handler.removeMessages(OPEN_CHANNELS_FRAGMENT);
        handler.removeMessages(UPDATE_MENU);
        SleepTimer timerHolder = SleepTimer.INSTANCE;
        timerHolder.removeListener(sessionRunnable);
        timerHolder.release();
        PlaybackManager.getInstance().getCurrentChannelHolder().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onHidden() {
        showControllerDefault();
    }

    /** The activity goes away: no delayed UI work may run after it. */
    public void onActivityDestroyed() {
        // A null token removes every message and posted runnable, including the self-repeating
        // UPDATE_MENU loop.
        handler.removeCallbacksAndMessages(null);
    }

    /** A channel is being looked up by number: the controller stays up meanwhile. */
    public void onChannelsLoading() {
        showControllerDefault();
    }

    /** The picture-in-picture window has no room for the channel panel. */
    public void onPictureInPicture() {
        resetChannelsPanel();
    }

    /**
     * Each handled item returns true; ids not matched here go to the controller view.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menu_video_settings) {
            VideoActivity activity = (VideoActivity)requireActivity();
            PlayerSettingsDialog dialog;
            dialog = new PlayerSettingsDialog();
            activity.getDialogManager().show(dialog);
            return true;
        } else if (menuItemId == R.id.menu_lock) {
            // The flag is set before hideController, so the hide also goes ahead while casting.
            screenLocked = true;
            hideController();
            return true;
        } else if (menuItemId == R.id.menu_session_timer) {
            VideoActivity activity = (VideoActivity)requireActivity();
            SleepTimerDialog dialog = new SleepTimerDialog();
            activity.getDialogManager().show(dialog);
            return true;
        } else if (menuItemId == R.id.disableSleepTimer) {
            SleepTimer.INSTANCE.cancel();
            return true;
        } else if (menuItemId == R.id.menu_session_repeat) {
            PlaybackService service = PlaybackServiceHolder.getService();
            if (service != null)
                service.repeatSession();
            return true;
        }

        return controllerView.handleOptionsItem(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the controller and arms the default hide timer.
        showControllerNow(getHideDelay());
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onViewStateRestored.
        outState.putBoolean("lock_screen", screenLocked);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the clock preference is handled; other keys are ignored.
        if ("clock".equals(key)) {
            updateClock();
        }
    }

    /**
     * Binds the fields most other methods depend on, so it must run before any of them. The cast
     * of the child fragment expects the layout's channels_fragment to be a
     * MediaControllerChannelsFragment.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        controllerView = view.findViewById(R.id.controller);
        viewModel = ViewModelProviders.of(requireActivity()).get(ProgramViewModel.class);
        channelsFragment = (MediaControllerChannelsFragment) getChildFragmentManager().findFragmentById(R.id.channels_fragment);

        controllerView.setNavigationListeners(new ControllerNavigationListener(this),
                new ControllerNavigationListener(this, true));

        controllerView.setGestureListeners(new ShowUiClockRunnable(this),
                new ShowAlwaysClockRunnable(this));
        controllerView.setHomeListener(new ExitClickListener(this));
        controllerView.setUserActivityListener(hideRunnable);

        updateClock();
        // Removed again in onDestroy.
        SleepTimer.INSTANCE.addListener(sessionRunnable);

        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);

        controllerView.post(new ChannelHolderRunnable(this));

        lockView = view.findViewById(R.id.unlock);
        lockView.setOnClickListener(new MediaPlayerPresenter(this));

    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The panel always starts hidden after restore, and the lock state is reapplied only when
        // saved state exists. The panel fragment restores its own state after this one, so the
        // reset waits for it.
        controllerView.post(this::resetChannelsPanel);
        // Runs once the playback service is available, which may be later than this call.
        PlaybackServiceHolder.whenAvailable(requireContext(), new FragmentServiceConsumer(this));

        if (savedInstanceState != null) {
            // A missing key means unlocked.
            screenLocked = savedInstanceState.getBoolean("lock_screen", false);
            lockView.setVisibility(screenLocked ? View.VISIBLE : View.GONE);
        }

    }

    // Both flags are false while the screen is locked
    Pair getPanelState() {
        // Closed means no channel is selected in the program view model; the first flag also
        // requires the player panel to be up.
        Object selected = viewModel.selectedChannel.getValue();
        boolean closed = selected == null;

        return new Pair<>(channelsFragment.isPlayerPanelShown() && closed && !screenLocked, closed && !screenLocked);
    }

    /**
     * With the category list up instead of the player panel, the scroll listener is removed before
     * hiding, so it does not keep showing the controller.
     */
    void collapseChannels() {
        if (!channelsFragment.isPlayerPanelShown() && channelsFragment.isCategoryShown()) {
            getPlayerController().getRecyclerView().removeOnScrollListener(scrollListener);
        }
        channelsFragment.hidePanel();
    }


    /**
     * Same listener cleanup as collapseChannels, but it hides whichever panel is active and also
     * clears the selection.
     */
    void resetChannelsPanel() {
        if (!channelsFragment.isPlayerPanelShown() && channelsFragment.isCategoryShown()) {
            getPlayerController().getRecyclerView().removeOnScrollListener(scrollListener);
        }

        channelsFragment.hideActivePanel();
        channelsFragment.resetSelection(false);
    }


    /**
     * Stops the service only if it is bound; the activity is finished either way.
     */
    private void stopAndFinish() {
        PlaybackService service = PlaybackServiceHolder.getService();
        if (service != null)
            service.stop();

        Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    /**
     * Returns true when the key is consumed. Back is handled first, digits open number input,
     * navigation keys go to the selector or the D-pad switch, and media keys follow.
     */
    public boolean handleKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();

        // тут обрабатываем кнопку Back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both down and up but acts only on up. The order is: clear a
            // selection, else reset a hidden panel, else hide the controller (not in touch mode),
            // else exit.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (channelsFragment.resetSelection(true)) {
                    return true;
                }
                if (!channelsFragment.isPlayerPanelShown()) {
                    resetChannelsPanel();
                } else {
                    if (controllerView.isEnabled()) {
                        final View view = getView();

                        // In touch mode, or when hiding changes nothing, Back falls through to
                        // stopping playback and finishing.
                        if (view == null || !view.isInTouchMode()) {
                            if (hideController())
                                return true;
                        }
                    }

                    stopAndFinish();
                }
            }
            return true;
        }

        // Everything below reacts only to key-down.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        final FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        // A digit opens the number dialog with the pressed key and the current playlist's highest
        // channel number plus one; for example, a maximum of 250 gives 251. Digits are consumed
        // even if the query fails.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            final ActivityHost host = (ActivityHost)activity;

            Cursor cursor = null;
            SQLiteDatabase database = null;
            // A database handle is opened for each press and closed in finally, together with the
            // cursor.
            try {
                database = new IptvDatabaseHelper(requireContext()).getReadableDatabase();
                String[] selectionArgs = {
                        String.valueOf(PlaybackManager.getInstance().getPlaylist().getId())
                };

                cursor = database.rawQuery("SELECT MAX(number) FROM channels WHERE playlist_id=?", selectionArgs);
                if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                    int maxNumber = cursor.getInt(0);

                    host.getDialogManager().show(NumberInputDialog.
                            newInstance(keyCode, maxNumber + 1));
                    return true;
                }
            } catch (Exception e) {
                AppLogger.getInstance().logError(TAG, "Error retrieving channels count", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }

            return true;
        }

        // The table is only a membership test for the eight navigation keys named in the static
        // block.
        String keyName = keyNames.get(keyCode);
        if (keyName != null) {
            // Если открыто меню с группами или каналами то пускаем события на него
            boolean handled = false;

            // While a group or channel selector is open, navigation keys go to it first.
            if (channelsFragment.isSelectorVisible()) {
                handled = channelsFragment.handleKey(keyCode);

            } else if (controllerView.getSeekState() == ViewVisibilityAnimator.VisibilityState.HIDE) {
                // With the seek controls hidden, the D-pad switch mode may map the key to next or
                // previous channel; a null mapping means the key only wakes the controller.
                AppPreferences.DpadSwitchMode mode = AppPreferences.getInstance(getContext()).getDpadSwitchMode();
                if (mode != AppPreferences.DpadSwitchMode.DISABLED) {
                    Boolean direction = mode.mapKeyCode(keyCode);
                    if (direction != null) {
                        if (direction) {
                            getPlayerController().playNext();
                        } else {
                            getPlayerController().playPrevious();
                        }
                        showControllerAndScheduleHide();
                        handled = true;
                    } else {
                        handled = showControllerDefault();
                    }
                } else {
                    handled = showControllerDefault();
                }
            } else {
                handled = showControllerDefault();
            }

            // Navigation keys that were not handled fall through to the switch below.
            if (handled)
                return true;
        }

        // Zero repeats means the first press; the action test always holds here because non-down
        // events returned earlier.
        final boolean firstPress = event.getRepeatCount() == 0 &&
                event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return showControllerDefault();

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Auto-repeat is swallowed so a held key does not toggle several times.
                if (firstPress) {
                    controllerView.requestPlaybackInfo();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                getPlayerController().playNext();
                showControllerAndScheduleHide();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                getPlayerController().playPrevious();
                showControllerAndScheduleHide();
                return true;
            // Jumps back only within the playlist recorded as previous; in another playlist it
            // breaks and returns false. A position of -1 means that channel number is not in the
            // list.
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                AppPreferences preferences = AppPreferences.getInstance(getContext());
                ActivityHost activityHost = (ActivityHost) getActivity();
                if (activityHost.getPlaylistId() == preferences.getPreviousPlaylistId()) {
                    if (!firstPress) {
                        return true;
                    }

                    int number = preferences.getPreviousChannelNumber();
                    PlayerChannelsFragment playerChannelsFragment = getPlayerController();
                    int position = playerChannelsFragment.getAdapter().findPositionByNumber(number);
                    if (position != -1) {
                        playerChannelsFragment.playAt(position);
                    }
                    showControllerDefault();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (firstPress)
                    controllerView.refreshServiceState(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (firstPress)
                    controllerView.refreshServiceState(false);
                return true;
            // Rewind and fast forward act on the player but still return false.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                PlaybackService service = PlaybackServiceHolder.getService();
                if (service != null) {
                    service.getPlayer().rewind();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                service = PlaybackServiceHolder.getService();
                if (service != null) {
                    service.getPlayer().fastForward();
                }
                break;
        }

        return false;
    }

    /**
     * Returns false only while the program view is open. Otherwise it collapses the channels, or
     * toggles the controller by the seek controls' visibility, and returns true.
     */
    public boolean showControllerAndHandleBack() {
        if (viewModel.isOpen())
            return false;

        if (!channelsFragment.isPlayerPanelShown())
            collapseChannels();
        else {
            if (controllerView.isSeekVisible()) {
                hideController();
            } else {
                showControllerDefault();
            }
        }
        return true;
    }

    private static final String TAG = MediaControllerFragment.class.getSimpleName();

    private final ChannelsLoaderCallbacks loaderCallbacks = new ChannelsLoaderCallbacks();

    /**
     * Filled once in the static block below and never changed afterwards.
     */
    private static final SparseArray<String> keyNames = new SparseArray<String>();



    static {
        keyNames.put(KeyEvent.KEYCODE_DPAD_DOWN, "down");
        keyNames.put(KeyEvent.KEYCODE_DPAD_UP, "up");
        keyNames.put(KeyEvent.KEYCODE_DPAD_LEFT, "left");
        keyNames.put(KeyEvent.KEYCODE_DPAD_RIGHT, "right");
        keyNames.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "channel_down");
        keyNames.put(KeyEvent.KEYCODE_CHANNEL_UP, "channel_up");
        keyNames.put(KeyEvent.KEYCODE_PAGE_DOWN, "page_down");
        keyNames.put(KeyEvent.KEYCODE_PAGE_UP, "page_up");
    }

}
