/*
 * Drives the player overlay, which holds a category selector, a channel list and a program
 * schedule placed as child fragments. Channels come from an activity-level loader into a LiveData
 * that the category selector reads. updateLayout sizes the panels from dimension resources and the
 * screen width, then rebuilds a PanelPairController that tracks two panels, categories and
 * channels. The activity-scoped ProgramViewModel decides whether the schedule shows: a non-null
 * ScheduleInfo shows it, and null hides it. onViewCreated must set the views and view model before
 * onViewStateRestored calls updateLayout, because the layout reads both.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;

import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.CategoriesSelectorFragment;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.LoaderCallbacksBase;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.category.CategoryItem;
import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;
import ru.bellevio.android.iptv.common.player.ui.PanelPairController;
import ru.bellevio.android.iptv.common.player.ui.PanelState;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.tvg.PlayerScheduleFragment;
import ru.bellevio.android.iptv.common.tvg.ProgramViewModel;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.FragmentBus;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;

public class MediaControllerChannelsFragment extends Fragment implements
        ChannelsRecyclerFragment.LoadStateListener,
        CategoriesSelectorFragment.CategoriesHost,
        PlayerScheduleFragment.ScheduleHost {

    /**
     * Id of the channel loader in the activity's LoaderManager. It is restarted in
     * onViewStateRestored and destroyed in onDestroyView.
     */
    private static final int LOADER_CHANNELS = 7;

    private CategoriesSelectorFragment categoriesFragment;
    /**
     * Latest channel list from the loader, or an empty list when there are none. getCategoriesData
     * hands it to the category selector.
     */
    private final MutableLiveData channelsLiveData = new MutableLiveData();
    private View overlayView;
    private OnHiddenListener hiddenListener;
    private PlayerChannelsFragment channelsFragment;
    /**
     * Replaced on every updateLayout and null before the first one, so any method that uses it
     * depends on onViewStateRestored having run.
     */
    PanelPairController panelsController;
    View sidePanel;
    private View playerView;
    private View controlsView;

    private TextView titleView;

    private View categoriesView;
    private View closeButton;

    /**
     * A single instance, so that onDestroy can remove the same observer that onViewCreated added.
     */
    private final ScheduleObserver observer = new ScheduleObserver();
    private ProgramViewModel viewModel;

    private PlayerScheduleFragment scheduleFragment;
    View scheduleView;

    private final ChannelsLoaderCallbacks loaderCallbacks = new ChannelsLoaderCallbacks();

    /**
     * Bridges loader results into channelsLiveData, so observers see either the loaded list or an
     * empty list.
     */
    private class ChannelsLoaderCallbacks extends LoaderCallbacksBase {

        ChannelsLoaderCallbacks() {
            super(true);
        }

        @Override
        protected Context getActivityContext() {
            return getActivity();
        }

        @Override
        protected long getGroupId() {
            // The hosting activity must implement ActivityHost, or this cast throws.
            return ((ActivityHost) getActivity()).getPlaylistId();
        }

        @Override
        protected void onChannelsLoaded(List channels) {
            channelsLiveData.setValue(channels);
        }

        @Override
        protected void onNoChannels() {
            channelsLiveData.setValue(Collections.emptyList());
        }
    }

    /**
     * Example with a 300 px panel, 100 px controls and a 1920 px screen: the side panel is 400. On
     * TV the schedule is 1820 and the player view 2220. On a phone with a schedule, both are 1920.
     * On a phone without a schedule, the player view is 400.
     */
    private void updateLayout(Bundle savedInstanceState) {
        View view = getView();
        if (view == null) {
            return;
        }

        Resources res = getResources();

        int panelWidth = (int) res.getDimension(R.dimen.quick_panel_width);
        int controlsWidth = (int) res.getDimension(R.dimen.player_overlay_controls_width);

        // setViewWidth skips null views, so a selector without a view yet is left as it is.
        setViewWidth(categoriesFragment.getView(), panelWidth);
        setViewWidth(controlsView, controlsWidth);

        int sidePanelWidth = panelWidth + controlsWidth;

        setViewWidth(sidePanel, sidePanelWidth);

        Activity activity = getActivity();
        // Without an activity, the method stops before building a new controller, so the previous
        // controller and its listeners stay in use.
        if (activity == null) {
            return;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int maxWidth = size.x;
        boolean hasSchedule = viewModel.liveData.getValue() != null;
        boolean isTv = AppUtils.isTv(activity);
        // On TV the schedule leaves room for the controls column. On a phone it takes the full
        // screen width.
        int scheduleWidth = isTv ? maxWidth - controlsWidth : maxWidth;

        setViewWidth(view.findViewById(R.id.schedule_fragment), scheduleWidth);

        int playerViewWidth = isTv ? sidePanelWidth + scheduleWidth :
                hasSchedule ? maxWidth :
                        sidePanelWidth;
        setViewWidth(playerView, playerViewWidth);

        // Match the close button height to the action bar height
        TypedArray array = activity.obtainStyledAttributes(new int[]{com.google.android.material.R.attr.actionBarSize});
        int actionBarSize = array.getDimensionPixelSize(0, 0);
        array.recycle();

        ViewGroup.LayoutParams layoutParams = closeButton.getLayoutParams();
        layoutParams.height = actionBarSize;
        closeButton.setLayoutParams(layoutParams);

        // The saved bundle lets the controller restore each panel's expanded or collapsed state.
        // The last flag is true only on a phone while a schedule is shown.
        panelsController = new PanelPairController(
                playerView, maxWidth, playerViewWidth, controlsWidth, panelWidth,
                300,
                savedInstanceState, !isTv && hasSchedule);
        // Listeners are attached to the new panel states here, on every rebuild, because the
        // previous controller is dropped.
        Runnable refreshChannelsTask = new ChannelsRefreshRunnable(this);
        PanelState channelPanel = panelsController.getChannelPanel();
        channelPanel.setOnExpandedListener(new MediaControllerChannelsHideTask(this));
        channelPanel.setOnCollapsedListener(refreshChannelsTask);

        Runnable updateCategoriesTask = new MediaControllerChannelsUpdateTask(this);
        PanelState categoryPanel = panelsController.getCategoryPanel();
        categoryPanel.setOnExpandedListener(new MediaControllerChannelsRefreshTask(this));
        categoryPanel.setOnCollapsedListener(updateCategoriesTask);

        // Panels that start out collapsed get their collapsed task run directly, so the views
        // match the restored state without waiting for a transition.
        if (panelsController.getCategoryPanel().isCollapsed()) {
            updateCategoriesTask.run();
        }
        if (panelsController.getChannelPanel().isCollapsed()) {
            refreshChannelsTask.run();
        }
    }

    /**
     * Saves the current controller's panel state into a fresh bundle and rebuilds the layout from
     * it, so panel states survive a resize. It calls onSaveInstanceState, which needs
     * panelsController to be non-null.
     */
    private void refreshLayout() {
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        updateLayout(bundle);
    }

    /**
     * The new fragment takes over the previous fragment's state and its load-state listener, so
     * only one channel list reports to this overlay at a time. On the first call from onCreateView
     * there is no previous fragment, so nothing is restored.
     */
    private void showChannelsFragment(PlayerChannelsFragment fragment) {
        if (channelsFragment != null) {
            channelsFragment.removeLoadStateListener(this);
            fragment.restoreState(channelsFragment.getState());
        }

        channelsFragment = fragment;

        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment, fragment)
                .commit();

        fragment.addLoadStateListener(this);
    }

    /**
     * Picks backgrounds for three cases. With a schedule, the whole overlay gets the panel color.
     * With the channel panel expanded, only the controls and categories are painted. Otherwise
     * every background is cleared.
     */
    final void updateBackground() {
        View view = getView();
        if (view == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        // Derived from the view model each time rather than cached, so it always reflects the
        // current schedule value.
        boolean hasSchedule = viewModel.liveData.getValue() != null;

        if (hasSchedule) {
            view.setBackgroundResource(R.color.mediaControllerPanelBackground);
            controlsView.setBackground(null);
            categoriesView.setBackground(null);
        } else if (panelsController.getChannelPanel().isExpanded()) {
            controlsView.setBackgroundResource(R.drawable.player_overlay_background);
            categoriesView.setBackgroundResource(R.color.mediaControllerPanelBackground);
            view.setBackground(null);
        } else {
            // Resource id 0 removes the background.
            view.setBackgroundResource(0);
            controlsView.setBackground(null);
            categoriesView.setBackground(null);
        }
    }

    private void setViewWidth(View view, int width) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * Guarded by isAdded because the panel callbacks can arrive after the fragment has left its
     * activity.
     */
    public void onChannelPanelExpanded() {
        if (isAdded()) {
            updateBackground();
            onHiddenChanged(false);
            controlsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        resetSelection(true);
    }

    /**
     * The parent is notified only after the controls become invisible and the fragment is marked
     * hidden.
     */
    public void onChannelPanelCollapsed() {
        if (isAdded()) {
            controlsView.setVisibility(View.INVISIBLE);
            updateBackground();
            onHiddenChanged(true);
            hiddenListener.onHidden();
        }
    }

    /** The schedule was just shown: backgrounds follow, and the keys go to it. */
    void refreshSchedule() {
        updateBackground();
        if (scheduleView != null) {
            scheduleView.requestFocus();
        }
    }

    public void hideCategories() {
        categoriesView.setVisibility(View.INVISIBLE);
    }

    public void showCategories() {
        resetSelection(false);
        categoriesView.setVisibility(View.VISIBLE);
    }

    public void toggleOverlay(View ignored) {
        if (isCategoryShown()) {
            panelsController.tryHide();
        } else {
            panelsController.onBackPressed();
        }
    }

    public void hideActivePanel() {
        panelsController.hideActivePanel();
    }

    public void hidePanel() {
        panelsController.tryHide();
    }

    /**
     * Returns true only if a schedule was being shown. ScheduleInfo.count serves as the channel
     * id. For example, with count 42 found at cursor position 5, position 5 is selected, then the
     * layout and channel panel are reset. Setting the LiveData to null makes the observer hide the
     * schedule fragment.
     */
    public boolean resetSelection(boolean restartChannel) {
        ProgramViewModel.ScheduleInfo selectInfo = (ProgramViewModel.ScheduleInfo) viewModel.liveData.getValue();
        // A value of -1 means no schedule. It is used only when result is true, so -1 never
        // reaches the cursor lookup.
        int selectedChannelId = selectInfo != null ? selectInfo.count : -1;
        boolean result = viewModel.liveData.getValue() != null;
        // LiveData.setValue must run on the main thread.
        viewModel.liveData.setValue(null);
        viewModel.selectedId = -1L;
        if (result) {
            if (restartChannel) {
                ScheduleConfig cursor = channelsFragment.getChannelCursor();
                int position = cursor.findPositionById(selectedChannelId);
                // findPositionById returns -1 when the channel is not in the current list, and
                // then the selection is left unchanged.
                if (position != -1) {
                    cursor.selectPosition(position);
                }
                refreshLayout();
                panelsController.getChannelPanel().reset();
            }
        }

        return result;
    }

    /** The close button of the panel. */
    public void handleClick(View view) {
        hideActivePanel();
    }

    /**
     * Publishing a non-null ScheduleInfo makes ScheduleObserver show the schedule fragment. The
     * count stored here is later read back by resetSelection as the channel id.
     */
    public void setProgram(long lastChecked, long timeStamp, int count, String title) {
        ProgramViewModel.ScheduleInfo info = new ProgramViewModel.ScheduleInfo();
        info.lastChecked = lastChecked;
        info.timeStamp = timeStamp;
        info.count = count;
        info.title = title;
        viewModel.liveData.setValue(info);
    }

    /**
     * A visible schedule gets every key. Otherwise keys are handled only while the channel panel
     * is not collapsed. Right, when the channel list lacks focus, falls through to the Left
     * handling. Left is consumed only when the category panel is not expanded, and then it reopens
     * a collapsed category panel through onBackPressed.
     */
    public boolean handleKey(int keyCode) {
        if (!scheduleFragment.isHidden()) {
            return scheduleFragment.handleKey(keyCode);
        }

        if (!isPlayerPanelShown()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT: {

                    View view = channelsFragment.getView();
                    if (view != null && view.hasFocus()) {
                        if (panelsController.getCategoryPanel().isExpanded()) {
                            // Moving right out of the channel list closes an open category panel
                            // before the cursor handles the key.
                            panelsController.tryHide();
                        }
                        return channelsFragment.getChannelCursor().handleDpadRight();
                    }
                }
                // fall through to DPAD_LEFT
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (!isCategoryShown()) {

                        if (panelsController.getCategoryPanel().isCollapsed()) {
                            panelsController.onBackPressed();
                        }

                        return true;
                    }
                }

            }

            return false;
        }

        return false;
    }

    public void showControls() {
        panelsController.onBackPressed();
    }

    // ---------------------------------------------------------------
    // LifeCycle section

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();
        hiddenListener = (OnHiddenListener) (parentFragment == null ? getContext() : parentFragment);

        FragmentBus.register(this, CategoriesSelectorFragment.CategoriesHost.class, this);

        // Created here because onResume and onPause use it, and onAttach always runs before them.
        dialogHelper = new DeferredDialogManager(requireActivity().getSupportFragmentManager());
    }

    private DeferredDialogManager dialogHelper;

    @Override
    public void onResume() {
        super.onResume();
        dialogHelper.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        dialogHelper.pause();
    }

    /**
     * A rotation or resize changes the screen width, so the layout is rebuilt. With a schedule
     * shown, TV keeps the side panel visible with the channel panel expanded, while a phone hides
     * the side panel so the schedule fills the screen.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();

        Object value = viewModel.liveData.getValue();
        if (value != null) {
            if (AppUtils.isTv(requireContext())) {
                panelsController.getChannelPanel().expand();
                sidePanel.setVisibility(View.VISIBLE);
            } else {
                sidePanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on panelsController having been built by updateLayout.
        panelsController.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_player_overlay, container, false);
        titleView = view.findViewById(R.id.category_name);
        // A channel list with no category is placed first. onCategorySelected replaces it once a
        // category and playlist are known.
        showChannelsFragment(new PlayerChannelsFragment());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        overlayView = view.findViewById(R.id.overlay);
        playerView = view.findViewById(R.id.player_overlay_panel);
        controlsView = view.findViewById(R.id.player_overlay_controls);
        sidePanel = view.findViewById(R.id.player_overlay_side_panel);

        FragmentManager fragmentManager = getChildFragmentManager();
        // The schedule and category fragments are looked up by container id in the child fragment
        // manager, so the inflated layout must provide them.
        scheduleFragment = (PlayerScheduleFragment) fragmentManager.findFragmentById(R.id.schedule_fragment);
        scheduleView = view.findViewById(R.id.schedule_fragment);
        // Scoped to the activity, so the schedule selection is shared with other fragments of the
        // same activity. Observing with the view lifecycle stops updates once the view is gone.
        viewModel = ViewModelProviders.of(requireActivity()).get(ProgramViewModel.class);
        viewModel.liveData.observe(getViewLifecycleOwner(), observer);

        categoriesView = view.findViewById(R.id.categories);
        categoriesView.setBackgroundResource(R.color.mediaControllerPanelBackground);
        categoriesFragment = (CategoriesSelectorFragment) fragmentManager.findFragmentById(R.id.categories);

        View close = view.findViewById(R.id.player_overlay_close);
        closeButton = close;
        TintUtils.applyDefaultBackground(close);
        close.setOnClickListener(new ChannelsClickListener(this));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated, so the views and view model that updateLayout reads are
        // already set.
        updateLayout(savedInstanceState);

        if (getActivity() != null) {
            // restartLoader drops any earlier result for this id and loads the channels again for
            // the current playlist.
            LoaderManager.getInstance(getActivity()).restartLoader(LOADER_CHANNELS, null, loaderCallbacks);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoaderManager.getInstance(getActivity()).destroyLoader(LOADER_CHANNELS);
    }

    @Override
    public void onDestroy() {
        // Unhooks this overlay from the channel list and the schedule LiveData before the fragment
        // goes away.
        channelsFragment.removeLoadStateListener(this);
        viewModel.liveData.removeObserver(observer);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Pairs with the FragmentBus registration done in onAttach.
        FragmentBus.unregister(this, this);
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        CommonUtils.setFragmentHidden(this, hidden);
    }

    // -----------------------------------------------------------------
    // Binding with fragments

    @Override
    public void showChannel(PlaybackItem item) {
        // Clears the schedule without moving the channel cursor, collapses both panels and
        // relayouts before playback starts. The activity must be a VideoActivity, or the cast
        // throws.
        resetSelection(false);
        panelsController.getCategoryPanel().collapse();
        panelsController.getChannelPanel().collapse();
        refreshLayout();

        VideoActivity activity = (VideoActivity) getActivity();
        if (activity != null) {
            activity.playItem(item);
        }
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    @Override
    public LiveData getCategoriesData() {
        return channelsLiveData;
    }

    @Override
    public void onReset() {
        // overlayView is shown by onLoading and hidden again here or in onLoaded.
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public boolean isCountVisible() {
        return false;
    }

    @Override
    public void onLoaded() {
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public void onCategorySelected(CategoryItem category) {
        ActivityHost host = (ActivityHost) getActivity();
        if (host == null) {
            return;
        }

        // A new channels fragment is created only when the category or the playlist differs, so
        // reselecting the current one does not reload it. The first fragment is made before the
        // host knows its playlist.
        if (channelsFragment == null || !category.getCategory().equals(channelsFragment.getCategory())
                || channelsFragment.getPlaylistId() != host.getPlaylistId()) {
            PlayerChannelsFragment fragment = new PlayerChannelsFragment();
            fragment.setup(host.getPlaylistId(), category.getCategory(), false);
            showChannelsFragment(fragment);
        }

        Context context = getContext();
        if (context != null) {
            titleView.setText(category.getCategory().getTitle(context));
        }

        // Choosing a category closes the category panel if it is open, returning focus to the
        // channel list.
        if (panelsController.getCategoryPanel().isExpanded()) {
            panelsController.tryHide();
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        return true;
    }

    @Override
    public void onLoading() {
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCategoryChanged(CategoryItem category) {
        Context context = getContext();
        if (context != null) {
            titleView.setText(category.getCategory().getTitle(context));
        }
    }

    /**
     * Package-private access to the channel list currently placed in the container.
     */
    PlayerChannelsFragment getChannelsFragment() {
        return channelsFragment;
    }

    /**
     * True while the channel panel is not collapsed, or whenever the schedule is visible.
     */
    public boolean isSelectorVisible() {
        return !isPlayerPanelShown() || !scheduleFragment.isHidden();
    }

    public boolean isCategoryShown() {
        return panelsController.getCategoryPanel().isExpanded();
    }

    /**
     * The player panel counts as shown exactly when the channel panel is collapsed.
     */
    public boolean isPlayerPanelShown() {
        return panelsController.getChannelPanel().isCollapsed();
    }

    /**
     * Shows or hides the schedule fragment to match the LiveData value. The early returns skip a
     * transaction when the fragment is already in the wanted state, so repeated equal updates do
     * nothing. A follow-up task runs once the transaction commits.
     */
    class ScheduleObserver implements Observer {
        final MediaControllerChannelsFragment fragment = MediaControllerChannelsFragment.this;

        @Override
        public void onChanged(@Nullable Object scheduleData) {
            ProgramViewModel.ScheduleInfo data = (ProgramViewModel.ScheduleInfo) scheduleData;

            // Without a context, the change is dropped and no transaction is made.
            Context context = getContext();
            if (context != null) {
                FragmentTransaction transaction;
                Runnable onCommit;
                if (data == null) {
                    // Hide schedule fragment.
                    if (scheduleFragment.isHidden()) {
                        return;
                    }

                    transaction = getChildFragmentManager()
                            .beginTransaction()
                            .hide(scheduleFragment);

                    onCommit = new ChannelsShowTask(this, context);

                } else {
                    // Show schedule fragment.

                    if (!scheduleFragment.isHidden()) {
                        return;
                    }

                    transaction = getChildFragmentManager()
                            .beginTransaction();

                    // On TV the schedule sits beside the side panel: categories are collapsed, the
                    // side panel is shown and the channel panel is expanded.
                    if (AppUtils.isTv(context)) {
                        PanelState categoriesPanel = panelsController.getCategoryPanel();
                        if (categoriesPanel.isExpanded()) {
                            categoriesPanel.collapse();
                        }

                        sidePanel.setVisibility(View.VISIBLE);

                        PanelState channelsPanel = panelsController.getChannelPanel();
                        if (channelsPanel.isCollapsed()) {
                            channelsPanel.expand();
                        }
                    } else {
                        sidePanel.setVisibility(View.GONE);
                        // Relayout after hiding the side panel so the player view takes the full
                        // width now that a schedule exists.
                        refreshLayout();
                    }

                    transaction.show(scheduleFragment);

                    onCommit = new ChannelsSetupTask(this, context);
                }

                // runOnCommit runs the task only after this transaction is committed, when the
                // fragment's hidden state has changed.
                transaction
                        .runOnCommit(onCommit)
                        .commit();
            }

        }
    }
}
