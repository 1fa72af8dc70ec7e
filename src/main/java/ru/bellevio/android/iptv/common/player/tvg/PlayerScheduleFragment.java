/*
 * Shows the program guide for one channel as a list of days and a list of programs for the chosen
 * day. ScheduleObserver turns each request from the activity-shared ProgramViewModel into a
 * ScheduleLoader run. Loaded rows become a time-shifted ProgramList, and DayAdapter splits it into
 * one ProgramAdapter per day; all of these adapters read the same cursor. The day that opens is
 * kept in viewModel.lastLoadTime and defaults to the day of the current playback. While the
 * fragment is resumed, a background executor runs ActivityRefresher every 10 seconds, and
 * refreshTimeline recomputes the wall-clock and playback times and rebinds the rows.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import epg.core.model.program.ProgramInfo;
import epg.core.storage.cursor.ProgramList;

import java.text.DateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.logging.DeferredLogger;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.tvg.AbstractProgramLoader;
import ru.bellevio.android.iptv.common.tvg.ChannelEntry;
import ru.bellevio.android.iptv.common.tvg.ProgramDetails;
import ru.bellevio.android.iptv.common.tvg.ProgramInfoDialog;
import ru.bellevio.android.iptv.common.tvg.ProgramViewModel;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ListDividerDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.RecyclerScrollHelper;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;
import tvg.lib.data.store.TvgSettings;

public class PlayerScheduleFragment extends Fragment implements ProgramInfoDialog.OnPlayListener {
    public static final int INITIAL_PAGE = 0;
    private static final String TAG = PlayerScheduleFragment.class.getSimpleName();
    RecyclerView programList;
    ProgramViewModel viewModel;
    private String channelId;
    private ScheduleHost host;
    private DayAdapter adapter;
    private RecyclerView dayList;
    private View emptyView;
    private ScheduleConfig loader;
    private ChannelEntry channel;
    /**
     * Wall-clock time at the last refresh; progress bars, and findCurrentPosition for channels
     * that are not playing, measure against it.
     */
    private long systemTime = System.currentTimeMillis();
    /**
     * Position of the current playback in program time, from currentPlaybackTime; it chooses the
     * default day, and the current program when this channel is the one playing.
     */
    private long playbackTime = System.currentTimeMillis();

    /**
     * Its own single thread runs the periodic refresh away from the main thread; it is shut down
     * in onDestroy.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null means no refresh is scheduled; startRefresh and cancelRefresh rely on that.
     */
    private ScheduledFuture refreshTask = null;

    static void setEmptyViewVisible(PlayerScheduleFragment observer, boolean visible) {
        observer.emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * cancel(false) lets a run already in progress finish; clearing the field allows startRefresh
     * to schedule again.
     */
    static void cancelRefresh(PlayerScheduleFragment observer) {
        if (observer.refreshTask != null) {
            observer.refreshTask.cancel(false);
            observer.refreshTask = null;
        }
    }

    /**
     * Requires channel, which only onProgramsLoaded sets; compares the stream id of this
     * schedule's channel with the id of the channel PlaybackManager reports as playing.
     */
    static boolean isCurrentChannelPlaying(PlayerScheduleFragment observer) {
        PlaybackItem playingChannel = PlaybackManager.getInstance().getCurrentChannel();
        return playingChannel != null && observer.channel.getStreamInfo().getId() == playingChannel.getChannel().getId();
    }

    /**
     * Falls back to the wall clock when there is no service, the position is -1, no current
     * program is known, or that program has no starting catchup options. Otherwise, a
     * program-relative player counts from the program start, so its position is added to that
     * start: start 1,000,000 plus position 60,000 gives 1,060,000, and without start info the bare
     * position is returned. Other players add the position to the catchup position time.
     */
    private long currentPlaybackTime() {
        PlaybackService service = PlaybackServiceHolder.getService();
        if (service == null)
            return System.currentTimeMillis();

        long progress = service.getProgress().getPosition();
        if (progress == -1)
            return System.currentTimeMillis();

        ChannelCurrentProgram channelProgram = (ChannelCurrentProgram) PlaybackManager.getInstance().getCurrentProgram().getValue();
        if (channelProgram == null)
            return System.currentTimeMillis();

        CatchupOptions options = channelProgram.getStartingCatchupOptions();
        if (options == null)
            return System.currentTimeMillis();

        if (service.getPlayer().isProgramRelative()) {
            ProgramInfo start = channelProgram.getCurrentProgram().getProgramInfo();
            progress += (start != null) ? start.getStartTime() : 0;
        } else {
            progress += options.getPositionTime();
        }

        return progress;
    }

    private void startRefresh() {
        // Already started
        if (refreshTask != null) return;

        // An initial delay of 0 runs a refresh at once; the fixed delay waits 10 seconds after
        // each run ends, so runs never overlap.
        refreshTask = scheduler.scheduleWithFixedDelay(new ActivityRefresher(this), 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Returns true when the key is consumed. Left hides the host only while the day list holds
     * focus; channel up and down are always swallowed here.
     */
    public boolean handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                ViewGroup v = dayList;
                if (v != null && v.hasFocus()) {
                    host.hide();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return true;
        }

        return false;
    }

    public void refreshTimeline() {
        // Fresh timestamps are taken first, then every day's program rows are rebound so that
        // progress bars and the current program use them.
        systemTime = System.currentTimeMillis();
        playbackTime = currentPlaybackTime();

        DayAdapter.refreshSchedules(adapter);
    }

    @Override
    public void onPlay(PlaybackItem channel) {
        host.showChannel(channel);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host is the parent fragment when this fragment is nested, otherwise the activity;
        // either one must implement ScheduleHost or the cast throws.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            host = (ScheduleHost) fragment;
        } else {
            host = (ScheduleHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = requireActivity();

        // Activity-scoped, so the view model and its lastLoadTime are shared with other fragments
        // of the activity; the observer follows this fragment's lifecycle.
        viewModel = new ViewModelProvider(activity).get(ProgramViewModel.class);
        viewModel.liveData.observe(this, new ScheduleObserver());

        loader = new ScheduleConfig(getContext(), true, ChannelCategory.getDefault(), true);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Context context = requireContext();
        View view = inflater.inflate(R.layout.fragment_player_tvg_control, container, false);

        dayList = view.findViewById(R.id.schedule_day_list);
        dayList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        dayList.setLayoutManager(new ImprovedLinearLayoutManager(context));
        dayList.addItemDecoration(new ListDividerDecoration(context, LinearLayout.VERTICAL));
        // DayAdapter must be created after dayList is assigned, because its constructor hands
        // dayList to RecyclerScrollHelper.
        dayList.setAdapter(adapter = new DayAdapter());

        programList = view.findViewById(R.id.schedule_list);
        programList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        programList.setLayoutManager(new ImprovedLinearLayoutManager(context));
        programList.addItemDecoration(new ListDividerDecoration(context, LinearLayout.VERTICAL));
        // No adapter is set on programList here, and setSchedule clears it on every load; the
        // scroll listener marks the list as scrolled once its scrolling goes idle.
        programList.addOnScrollListener(adapter.scrollListener);

        emptyView = view.findViewById(R.id.empty_schedule);

        return view;
    }

    @Override
    public void onDetach() {
        // After this, handleKey and onPlay must not be called, because both use host.
        host = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Ends the refresh thread together with any refresh still scheduled on it.
        scheduler.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Same steps as cancelRefresh: refreshing stops while the fragment is paused, and onResume
        // schedules it again.
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefresh();
    }

    public interface ScheduleHost {
        void showChannel(PlaybackItem channel);

        void hide();
    }

    /**
     * Row of the day list; onBindViewHolder supplies the day's ProgramAdapter and the click
     * listener that this row forwards clicks to.
     */
    static class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View.OnClickListener clickListener;
        TextView titleView;
        public PlayerScheduleFragment.ProgramAdapter adapter;

        DayViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v);
        }
    }

    private static class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView timeView;
        private final TextView titleView;
        private final ProgressBar progressBar;
        private final ProgramAdapter adapter;

        ProgramViewHolder(View v, ProgramAdapter adapter) {
            super(v);
            timeView = v.findViewById(R.id.time);
            titleView = v.findViewById(R.id.title);
            progressBar = v.findViewById(R.id.schedule_progress);

            TintUtils.tintProgressBar(progressBar);

            // Progress uses a 0 to 1000 scale, so getProgress is asked for a value out of this
            // maximum.
            progressBar.setMax(1000);
            this.adapter = adapter;
            v.setOnClickListener(this);
        }

        /**
         * The caller must already have moved the shared cursor to the program. The bar shows only
         * while start <= currentTime < end: for a 10:00 to 11:00 program it shows at 10:30 and
         * hides at 11:00.
         */
        void bind(ProgramList schedule, long currentTime, DateFormat timeFormat) {
            long start = schedule.getStartTime();
            timeView.setText(timeFormat.format(new Date(start)));
            titleView.setText(schedule.getTitle());

            if (start <= currentTime && schedule.getEndTime() > currentTime) {
                progressBar.setProgress(schedule.getProgress(currentTime, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // A negative position means the holder is no longer tied to an adapter item, so the
            // click is ignored.
            int pos = getAdapterPosition();
            if (pos >= 0) {
                adapter.showDetails(pos);
            }
        }
    }


    /**
     * Day-list adapter that owns one ProgramAdapter per day of the loaded schedule and decides
     * which day takes focus and when the program list scrolls to the current program.
     */
    class DayAdapter extends RecyclerView.Adapter implements ViewPager.OnPageChangeListener {
        final PlayerScheduleFragment fragment = PlayerScheduleFragment.this;
        private final RecyclerScrollHelper snapHelper;
        /**
         * List whose scrolling has settled or that was already auto-scrolled; while this is set,
         * scrollToCurrentProgram leaves lists alone.
         */
        RecyclerView scrolledList;
        View currentView = null;
        private final LayoutInflater inflater;
        private ProgramAdapter[] schedules = new ProgramAdapter[0];
        /**
         * The last DayClickRunnable posted during binding, kept so setSchedule can remove it.
         */
        private Runnable pendingScroll;
        /**
         * Whether a day row has already taken focus since the last setSchedule.
         */
        private boolean focused;
        /**
         * Set once onPageScrollStateChanged has auto-scrolled; cleared when the program list goes
         * idle.
         */
        private boolean autoScrolled;

        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolledList = recyclerView;
                    autoScrolled = false;
                }
            }
        };

        DayAdapter() {
            snapHelper = new RecyclerScrollHelper(dayList);
            inflater = LayoutInflater.from(getActivity());
        }

        static void refreshSchedules(DayAdapter adapter) {
            // Entries can be null only while setSchedule is still filling the array.
            for (RecyclerView.Adapter v : adapter.schedules) {
                if (v != null) v.notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds all days from a new schedule, or clears them for null. The program list loses
         * its adapter and focus is reset, so the next day that is bound can take it.
         */
        public void setSchedule(Context context, @Nullable ProgramList schedule) {
            int focusDay = -1;
            focused = false;
            currentView = null;
            programList.setAdapter(null);
            schedules = new ProgramAdapter[schedule != null ? schedule.getDayCount() : 0];

            if (schedule != null) {
                // -1 means no day has been chosen yet; the default is the start of the day that
                // contains playbackTime.
                if (viewModel.lastLoadTime == -1) {
                    viewModel.lastLoadTime = schedule.getDayStart(schedule.getDayIndex(playbackTime));
                }

                StringBuilder formatBuilder = new StringBuilder(50);
                Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

                for (int i = 0; i < schedules.length; i++) {
                    schedules[i] = new ProgramAdapter(context, i, schedule, formatter, timeFormat);
                    if (schedules[i].startTime == viewModel.lastLoadTime) {
                        focusDay = i;
                    }
                    // The Formatter appends to formatBuilder, so the builder is emptied after each
                    // label; otherwise the next day's label would include this one.
                    formatBuilder.setLength(0);

                }

                // Set focus to closest date available
                if (focusDay == -1) {
                    // The saved day is not in this schedule, so fall back to the day that contains
                    // playbackTime; if that day is missing too, focusDay stays -1 and nothing is
                    // scrolled.
                    viewModel.lastLoadTime = schedule.getDayStart(schedule.getDayIndex(playbackTime));
                    for (int i = 0; i < schedules.length; i++) {
                        if (schedules[i].startTime == viewModel.lastLoadTime) {
                            focusDay = i;
                        }
                    }
                }
            }

            // The adapter is notified before the centered scroll so that the new item count
            // applies.
            notifyDataSetChanged();
            if (focusDay != -1) {
                snapHelper.scrollToPositionCentered(focusDay, true, true);
            }
            // Drops a click still queued from binding the previous schedule; the rebinding
            // triggered above posts a new one for the chosen day.
            View v = getView();
            if (v != null) {
                v.removeCallbacks(pendingScroll);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the first state change after the list went idle scrolls the program list to the
            // current program.
            if (!autoScrolled) {
                scrollToCurrentProgram(programList);
                autoScrolled = true;
            }
        }

        @Override
        public int getItemCount() {
            return schedules.length;
        }

        public void onDayClicked(DayViewHolder day) {
            // Focus is requested only on the first click after a load, so later rebinds don't pull
            // focus back to the day list; the click itself always runs.
            if (!focused) {
                focused = true;
                day.itemView.requestFocus();
            }

            day.clickListener.onClick(day.itemView);
        }

        void scrollToCurrentProgram(RecyclerView view) {
            ProgramAdapter programAdapter = (ProgramAdapter) view.getAdapter();
            // Does nothing when there is no program adapter or once a list counts as scrolled.
            if (programAdapter == null || scrolledList != null) return;

            int pos = programAdapter.findCurrentPosition();
            // Position 0 is already at the top, so no scroll happens and scrolledList stays null,
            // which lets a later call try again.
            if (pos > 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                if (layoutManager != null) {
                    // Puts the current program at the top edge of the list.
                    layoutManager.scrollToPositionWithOffset(pos, 0);
                }
                scrolledList = view;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DayViewHolder day = (DayViewHolder)holder;
            ProgramAdapter schedule = schedules[position];
            day.adapter = schedule;
            day.titleView.setText(schedule.getRangeLabel());
            day.clickListener = new ScheduleTabClickListener(this, schedule);

            // The saved day gets a click posted to the fragment view, so its programs open after
            // binding finishes; other rows have their selection cleared, because recycled holders
            // may still carry it from another day.
            if (day.adapter.startTime == viewModel.lastLoadTime) {
                View v = getView();
                if (v != null) {
                    v.post(pendingScroll = new DayClickRunnable(this, day));
                }
            } else {
                holder.itemView.setSelected(false);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_player_tvg_day_tab, parent, false);
            TintUtils.applyDefaultBackground(view);
            return new DayViewHolder(view);
        }
    }

    /**
     * Program rows for one day: cursor rows from firstIndex up to, but not including, endIndex of
     * the shared ProgramList, where endIndex is the next day's first program. With firstIndex 40
     * and endIndex 65 it shows 25 rows, and position 3 reads row 43. Every day shares one cursor,
     * so each read moves the cursor first.
     */
    class ProgramAdapter extends RecyclerView.Adapter {
        final long startTime;
        private final String rangeLabel;
        private final DateFormat timeFormat;
        private final ProgramList schedule;
        private final int firstIndex;
        private final int endIndex;
        private final LayoutInflater inflater;

        ProgramAdapter(Context context, int dateIndex, ProgramList schedule,
                       Formatter formatter, DateFormat timeFormat) {
            this.schedule = schedule;
            startTime = schedule.getDayStart(dateIndex);
            long endTime = schedule.getDayStart(dateIndex);
            // The label is formatted from the day start alone.
            rangeLabel = DateUtils.formatDateRange(context, formatter, endTime, endTime, 98322).toString();
            this.timeFormat = timeFormat;
            this.firstIndex = schedule.getFirstProgramIndex(dateIndex);
            this.endIndex = schedule.getFirstProgramIndex(dateIndex + 1);
            this.inflater = LayoutInflater.from(context);

            // Ids come from the program ids read in getItemId.
            setHasStableIds(true);
        }

        int findCurrentPosition() {
            // Uses playbackTime when this channel is the one playing, otherwise systemTime. It
            // searches only when that time lies between the day's first start and last end, and
            // any other time gives 0. findProgramIndex returns a cursor index, which is turned
            // into a row: a result of 47 with firstIndex 40 gives row 7, and negative results
            // become 0.
            long currentTime = isCurrentChannelPlaying(PlayerScheduleFragment.this)
                    ? playbackTime : systemTime;

            schedule.moveToPosition(firstIndex);
            if (currentTime >= schedule.getStartTime()) {
                schedule.moveToPosition(endIndex - 1);
                if (currentTime <= schedule.getEndTime()) {
                    int i = schedule.findProgramIndex(currentTime, firstIndex, endIndex);
                    int result = i < 0 ? 0 : i - firstIndex;
                    return result < 0 ? 0 : result;
                }
            }

            return 0;
        }

        String getRangeLabel() {
            return rangeLabel;
        }

        void showDetails(int pos) {
            // moveToPosition returns false when there is no such row, and then no dialog is shown.
            if (schedule.moveToPosition(firstIndex + pos)) {
                ProgramDetails info = new ProgramDetails(schedule.getTitle(),
                        schedule.getDescription(), schedule.getCategory(),
                        schedule.getStartTime(), schedule.getEndTime(), schedule.getId(),
                        schedule.getGenres(), schedule.getIconUrl());

                // Shown through the child fragment manager, so the dialog belongs to this
                // fragment.
                ProgramInfoDialog.newInstance(channel.getStreamInfo(), info)
                        .show(getChildFragmentManager(), "dialog");
            }
        }

        @Override
        public int getItemCount() {
            return endIndex - firstIndex;
        }

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor first so that the id read belongs to this row.
            schedule.moveToPosition(firstIndex + position);
            return schedule.getId();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProgramViewHolder programHolder = (ProgramViewHolder) holder;
            schedule.moveToPosition(firstIndex + position);

            // Progress is drawn against the wall-clock systemTime, even when this channel plays
            // from catchup.
            programHolder.bind(schedule, systemTime, timeFormat);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.fragment_player_tvg_program_item, parent, false);
            TintUtils.applyDefaultBackground(v);
            return new ProgramViewHolder(v, this);
        }
    }

    /**
     * Turns each schedule request from the view model into a loader run.
     */
    private class ScheduleObserver implements Observer {
        @Override
        public void onChanged(@Nullable Object data) {
            ProgramViewModel.ScheduleInfo loadData = (ProgramViewModel.ScheduleInfo)data;
            // A null value destroys the schedule loader; any other value restarts it with a new
            // ScheduleLoader, so the results of an older request are discarded.
            if (data == null) {
                LoaderManager.getInstance(PlayerScheduleFragment.this).destroyLoader(34);
            } else {
                channelId = loadData.title;

                if (channelId != null) {
                    DeferredLogger.getInstance().queueEvent("/Schedule/" + channelId);
                }

                // The empty view is shown while loading, and every ScheduleLoader outcome below
                // hides it.
                setEmptyViewVisible(PlayerScheduleFragment.this, true);

                ScheduleLoader scheduleLoader = new ScheduleLoader(PlayerScheduleFragment.this, loadData.lastChecked, loadData.timeStamp, loader, 35, 36);
                LoaderManager.getInstance(PlayerScheduleFragment.this).restartLoader(34, null, scheduleLoader);
            }

        }
    }

    /**
     * Loader callbacks that feed DayAdapter: reload and reset clear the days and stop refreshing,
     * and a finished load builds the new schedule.
     */
    private class ScheduleLoader extends AbstractProgramLoader {
        ScheduleLoader(Fragment fragment, long startDate, long endTime, ScheduleConfig config, int loaderId, int refreshLoaderId) {
            super(fragment, startDate, endTime, config, loaderId, refreshLoaderId);
        }

        @Override
        protected void onNeedReload() {
            adapter.setSchedule(PlayerScheduleFragment.this.getContext(), null);
            cancelRefresh(PlayerScheduleFragment.this);
            setEmptyViewVisible(PlayerScheduleFragment.this, false);
        }

        @Override
        protected void onProgramsLoaded(ChannelEntry channel, Cursor data) {
            Context context = PlayerScheduleFragment.this.getContext();
            // channel is stored before the schedule is set, because findCurrentPosition and
            // showDetails read it later.
            PlayerScheduleFragment.this.channel = channel;
            ProgramList result = new ProgramList();
            result.loadFrom(data);
            // The channel's configured time shift is applied before any adapter reads times from
            // the list.
            result.setTimeShift(TvgSettings.getInstance(context).getTimeShift(PlayerScheduleFragment.this.channel.getChannel()));
            // Timestamps are taken before setSchedule, which uses playbackTime to choose the
            // default day.
            systemTime = System.currentTimeMillis();
            playbackTime = currentPlaybackTime();

            adapter.setSchedule(context, result);
            // Does nothing if a refresh is already scheduled.
            PlayerScheduleFragment.this.startRefresh();
            setEmptyViewVisible(PlayerScheduleFragment.this, false);
        }

        @Override
        protected void onDataReset() {
            adapter.setSchedule(PlayerScheduleFragment.this.getContext(), null);
            cancelRefresh(PlayerScheduleFragment.this);
            setEmptyViewVisible(PlayerScheduleFragment.this, false);
        }
    }
}
