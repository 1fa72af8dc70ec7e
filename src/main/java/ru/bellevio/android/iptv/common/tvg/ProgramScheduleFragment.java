/*
 * Shows a channel's program schedule as a ViewPager with one scrolling list per day. A loader
 * fills a shared ProgramList cursor, and each day's ProgramAdapter maps its list positions onto
 * that day's slice of the cursor. ProgramPagerAdapter keeps the pages scrolled to the current
 * program, or aligned to the time of day last viewed on another page. While data is loaded and the
 * fragment is resumed, a background executor posts RefreshTask to the UI thread every 10 seconds
 * to update the shared now and rebind the lists. Tapping a program opens ProgramInfoDialog as a
 * child fragment, whose play request returns through onPlay.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import ru.bellevio.android.iptv.common.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.LoadingStateListener;
import ru.bellevio.android.iptv.common.TabbedFragment;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.logging.DeferredLogger;
import ru.bellevio.android.iptv.common.player.routing.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;
import ru.bellevio.android.iptv.common.widget.recycler.ListDividerDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;
import tvg.lib.data.store.TvgSettings;
import epg.core.storage.cursor.ProgramList;

public class ProgramScheduleFragment extends TabbedFragment implements ProgramInfoDialog.OnPlayListener {

    private static final String TAG = ProgramScheduleFragment.class.getSimpleName();

    private ScheduleLoaderCallbacks loaderCallbacks;
    private long playlistId;
    private long eventId;
    private String title;
    private boolean scrollToNow;
    /**
     * Latest loaded channel entry; showDetails reads its stream info, and onProgramsLoaded stores
     * it before building any adapters.
     */
    private ChannelEntry loaderResult;
    /**
     * Shared clock for progress bars and current-program scrolling; onProgramsLoaded and
     * RefreshTask write it on the UI thread, and every adapter reads it.
     */
    long now = System.currentTimeMillis();

    final ProgramPagerAdapter pagerAdapter = new ProgramPagerAdapter();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null only while a refresh schedule is active; startRefresh sets it, and cancelRefresh
     * and onPause clear it.
     */
    private ScheduledFuture refreshTask = null;

    private void startRefresh() {
        // Returns early when already scheduled, so repeated loads and resumes never stack
        // schedules.
        if (refreshTask != null)
            return;

        // The first tick runs immediately, then each later tick starts 10 seconds after the
        // previous one ends; ticks hop to the UI thread because RefreshTask touches adapters.
        refreshTask = executor.scheduleWithFixedDelay(
                new Runnable() {

                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new RefreshTask(ProgramScheduleFragment.this));
                    }
                },
                0,
                10,
                TimeUnit.SECONDS);
    }

    static void cancelRefresh(ProgramScheduleFragment owner) {

        if (owner.refreshTask != null) {
            // cancel(false) lets a tick that is already running finish rather than interrupting
            // it.
            owner.refreshTask.cancel(false);
            owner.refreshTask = null;
        }
    }

    /**
     * One cursor wrapper shared by all day adapters and view holders; every reader moves it to the
     * wanted row first, since any other read may have moved it.
     */
    private final ProgramList programList = new ProgramList();

    private class ScheduleLoaderCallbacks extends AbstractProgramLoader {

        ScheduleLoaderCallbacks(Fragment owner, long playlistId, long channelId,
                ScheduleConfig config, int loaderId, int refreshLoaderId) {
            super(owner, playlistId, channelId, config, loaderId, refreshLoaderId);
        }

        @Override
        protected void onNeedReload() {
            // Clears the cursor, swaps the loading indicator for the panel and reports false to an
            // activity that is a LoadingStateListener.
            programList.setCursor(null);
            setPanelVisible(true);
            setLoadingVisible(false);

            FragmentActivity activity = getActivity();
            if (activity instanceof LoadingStateListener) {
                ((LoadingStateListener) activity).onLoadingChanged(false);
            }
        }

        @Override
        public void onProgramsLoaded(ChannelEntry entry, Cursor cursor) {
            // Stored first so that showDetails can find the channel's stream info once the lists
            // appear.
            ProgramScheduleFragment.this.loaderResult = entry;

            Context context = getContext();

            programList.setCursor(cursor);
            // Per-channel TVG settings are applied to the new cursor before the day count is read
            // from it.
            programList.applySettings(TvgSettings.getInstance(context).forChannel(entry.getChannel()));

            setLoadingVisible(false);

            // now is refreshed before the pages are built, because instantiating each page scrolls
            // it to the program airing at now.
            now = System.currentTimeMillis();
            pagerAdapter.setDays(context, programList.getDayCount());
            ViewPager viewPager = getViewPager();
            // Removing the listener before adding it keeps the pager adapter registered only once
            // across repeated loads.
            viewPager.removeOnPageChangeListener(pagerAdapter);
            viewPager.addOnPageChangeListener(pagerAdapter);
            viewPager.setAdapter(pagerAdapter);

            getTabLayout().setupWithViewPager(viewPager);

            // Jumps to today's page only on fresh creation; a negative day index is skipped.
            if (scrollToNow) {
                int dayNow = programList.getDayIndex(now);
                if (dayNow >= 0) {
                    getViewPager().setCurrentItem(dayNow);
                }
            }
            setPanelVisible(false);

            FragmentActivity activity = getActivity();
            if (activity instanceof LoadingStateListener) {
                ((LoadingStateListener) activity).onLoadingChanged(true);
            }

            // Refresh starts once data is present; startRefresh ignores the call if already
            // running.
            startRefresh();
        }

        @Override
        protected void onDataReset() {
            // Empties the pager and stops refreshing until the next load.
            programList.setCursor(null);

            pagerAdapter.setDays(getContext(), 0);
            ProgramScheduleFragment.cancelRefresh(ProgramScheduleFragment.this);

            setLoadingVisible(false);
        }
    }

    /**
     * One program row; a click on it is forwarded to its adapter's showDetails.
     */
    private static class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView timeView;
        private final TextView titleView;
        private final ProgressBar progressBar;

        private final ProgramAdapter adapter;

        ProgramViewHolder(View view, ProgramAdapter adapter) {
            super(view);

            this.timeView = view.findViewById(R.id.time);
            this.titleView = view.findViewById(R.id.title);

            // Same 1000-step progress scale as the details dialog.
            ProgressBar progress = view.findViewById(2131296658);
            TintUtils.tintProgressBar(progress);
            progress.setMax(1000);

            this.progressBar = progress;
            this.adapter = adapter;
            view.setOnClickListener(this);
        }

        /**
         * Expects the adapter to have already moved the shared cursor to this row.
         */
        void bind(ProgramList program, long now, DateFormat timeFormat) {
            final long startTime = program.getStartTime();

            timeView.setText(timeFormat.format(new Date(startTime)));
            titleView.setText(program.getTitle());

            // Progress shows only while the program airs: it must have started at or before now
            // and must end after now.
            if (startTime <= now && program.getEndTime() > now) {
                progressBar.setProgress(program.getProgress(now, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {

            // A holder that is being removed reports a negative position and is ignored.
            int position = getAdapterPosition();
            if (position >= 0)
                adapter.showDetails(position);
        }
    }

    /**
     * Lists one day: cursor rows from firstPosition up to, but not including, endPosition,
     * addressed by positions relative to firstPosition. For example, a day starting at row 40 with
     * the next day at row 65 has 25 items, and position 3 reads row 43.
     */
    private class ProgramAdapter extends RecyclerView.Adapter<ProgramViewHolder> {

        private final int dayIndex;
        private final String dayLabel;
        private final int firstPosition;
        private final int endPosition;
        private final LayoutInflater inflater;
        private final DateFormat timeFormat;

        public ProgramAdapter(Context context, int dayIndex) {
            this.dayIndex = dayIndex;
            this.dayLabel = DateUtils.formatDateTime(context, programList.getDayStart(dayIndex),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_WEEKDAY);
            this.firstPosition = programList.getFirstPositionOfDay(dayIndex);
            this.endPosition = programList.getFirstPositionOfDay(dayIndex + 1);
            this.inflater = LayoutInflater.from(context);
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            // Stable ids come from program ids in getItemId.
            super.setHasStableIds(true);
        }

        /**
         * Searches only this day's rows; a miss (negative result) falls back to the first item.
         */
        private int positionForTime(long time) {
            final ProgramList program = ProgramScheduleFragment.this.programList;

            int position = program.findPosition(time, firstPosition, endPosition);

            return position >= 0
                    ? position - firstPosition
                    : 0;
        }

        private boolean hasProgramAt(int position) {
            return programList.moveToPosition(position + firstPosition);
        }

        /**
         * Returns the row airing at now when now lies between the day's first start and its last
         * end, otherwise 0; the two moves read those bounding rows before the search.
         */
        public int currentPosition() {
            final long now = ProgramScheduleFragment.this.now;

            final ProgramList program = programList;

            program.moveToPosition(firstPosition);
            if (now >= program.getStartTime()) {

                // Within the time range of this day
                program.moveToPosition(endPosition - 1);
                if (now <= program.getEndTime()) {

                    final int position = positionForTime(now);

                    return position >= 0
                            ? position
                                    : 0;
                }
            }

            return 0;
        }

        public String getDayLabel() {
            return dayLabel;
        }

        /**
         * Aligns this page with the time of day shown on another page's list. It reads the start
         * of that list's first fully visible program and shifts it by whole days. For example,
         * viewing day 1 at 20:00 and opening day 3 searches for that start plus 2 × 86400000 ms.
         * Any invalid position gives 0.
         */
        public int findScrollPosition(RecyclerView otherRecyclerView) {

            ProgramAdapter otherAdapter = (ProgramAdapter) otherRecyclerView.getAdapter();
            LinearLayoutManager otherLayout =
                    (LinearLayoutManager) otherRecyclerView.getLayoutManager();
            int firstVisiblePosition = otherLayout.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition < 0 || firstVisiblePosition >= otherAdapter.getItemCount()) {
                return 0;
            }

            // This call also moves the shared cursor to that row, which the start time read below
            // depends on.
            if (!otherAdapter.hasProgramAt(firstVisiblePosition))
                return 0;

            final long time = programList.getStartTime() +
                    (dayIndex - otherAdapter.dayIndex) * 86400000L;
            final int position = positionForTime(time);

            return position >= 0
                    ? position
                            : 0;
        }

        /**
         * The row is copied into a parcelable ProgramDetails, so the dialog keeps it no matter
         * where the cursor moves afterward.
         */
        public void showDetails(int position) {

            if (hasProgramAt(position)) {

                final ProgramDetails details = new ProgramDetails(
                        programList.getTitle(),
                        programList.getDescription(),
                        programList.getGenre(),
                        programList.getStartTime(),
                        programList.getEndTime(),
                        programList.getId(),
                        programList.getGenres(),
                        programList.getIconUrl());

                final Channel options = loaderResult.getStreamInfo();

                // Shown through the child fragment manager so that the dialog's parent fragment is
                // this fragment, which receives onPlay.
                ProgramInfoDialog.newInstance(options, details).show(getChildFragmentManager(), "dialog");
            }
        }

        @Override
        public int getItemCount() {
            return endPosition - firstPosition;
        }

        @Override
        public long getItemId(int position) {
            // moves the program list to the position
            hasProgramAt(position);
            return programList.getId();
        }

        @Override
        public void onBindViewHolder(ProgramViewHolder holder, int position) {

            // Moves the cursor before binding, because the holder reads the row directly.
            hasProgramAt(position);
            holder.bind(programList, now, timeFormat);
        }

        @Override
        public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = inflater.inflate(2131492969, parent, false);
            TintUtils.applyDefaultBackground(itemView);

            return new ProgramViewHolder(itemView, this);
        }
    }

    /**
     * Pages the day adapters and keeps their lists in step: after the user scrolls one list and it
     * settles, the next page swipe aligns every live page to that list's time of day.
     */
    class ProgramPagerAdapter extends PagerAdapter
            implements ViewPager.OnPageChangeListener {

        /**
         * One adapter per day, rebuilt by setDays; the pager's page count is the array length.
         */
        private ProgramAdapter[] adapters = new ProgramAdapter[0];

        /**
         * Lists currently attached as pages, walked by onPageScrollStateChanged.
         */
        private ArrayList views = new ArrayList();

        /**
         * Reference list: the last list to settle after scrolling, or the first one scrolled to
         * now; null until then and after setDays.
         */
        private RecyclerView recyclerView;

        /**
         * True once the live pages have been synced since the reference last settled.
         */
        private boolean scrolled;

        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

            public void onScrollStateChanged(RecyclerView otherRecyclerView, int state) {

                if (state == RecyclerView.SCROLL_STATE_IDLE) {

                    // A settled list becomes the reference, and syncing is rearmed for the next
                    // page swipe.
                    recyclerView = otherRecyclerView;
                    scrolled = false;
                }
            }
        };

        ProgramPagerAdapter() {
        }

        /**
         * Rebinds every day so the rows redraw against the updated now.
         */
        static void refreshAll(ProgramPagerAdapter pagerAdapter) {
            for (int i = 0; i < pagerAdapter.adapters.length; i++) {
                ProgramAdapter programAdapter = pagerAdapter.adapters[i];
                if (programAdapter != null) {
                    programAdapter.notifyDataSetChanged();
                }
            }
        }

        public void setDays(Context context, int numberOfDays) {
            this.adapters = new ProgramAdapter[numberOfDays];
            for (int i = 0; i < adapters.length; i++)
                this.adapters[i] = new ProgramAdapter(context, i);

            // The old reference belongs to the discarded adapters, so it is cleared.
            recyclerView = null;
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object view) {
            // Detaching the listener and forgetting the page keeps syncing away from removed
            // lists.
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.removeOnScrollListener(scrollListener);
            pager.removeView(recyclerView);

            views.remove(recyclerView);
        }

        /**
         * With no reference, scrolls to the current program, and makes this list the reference if
         * that position is above 0. When a different list is the reference, aligns to its time.
         * The reference itself is left as it is.
         */
        void scrollToNow(RecyclerView recyclerView) {
            ProgramAdapter adapter = (ProgramAdapter) recyclerView.getAdapter();
            LinearLayoutManager layout = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            RecyclerView lastScrolledRecyclerView = this.recyclerView;

            if (lastScrolledRecyclerView == null) {

                int position = adapter.currentPosition();

                if (position > 0) {
                    layout.scrollToPositionWithOffset(
                            position, 0);
                    this.recyclerView = recyclerView;
                }
            } else if (recyclerView != lastScrolledRecyclerView) {
                layout.scrollToPositionWithOffset(
                        adapter.findScrollPosition(this.recyclerView),
                        0);
            }
        }

        @Override
        public int getCount() {
            return adapters.length;
        }

        public CharSequence getPageTitle(int position) {
            return adapters[position].getDayLabel();
        }

        /**
         * Each page is a fresh list, positioned by scrollToNow before the scroll listener is
         * attached.
         */
        public Object instantiateItem(ViewGroup pager, int position) {

            Context context = getContext();
            ImprovedRecyclerView recyclerView = new ImprovedRecyclerView(context);
            recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

            final LinearLayoutManager layoutManager =
                    new ImprovedLinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new ListDividerDecoration(context, RecyclerView.VERTICAL));

            recyclerView.setAdapter(adapters[position]);

            scrollToNow(recyclerView);
            recyclerView.addOnScrollListener(scrollListener);

            pager.addView(recyclerView, 0);

            views.add(recyclerView);

            return recyclerView;
        }

        /**
         * The page object returned by instantiateItem is the view itself, so an identity
         * comparison suffices.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // Syncs all live pages once per settled list scroll, on the first pager state change
            // that follows.
            if (!this.scrolled) {

                for (RecyclerView recyclerView : (ArrayList<RecyclerView>) views) {
                    scrollToNow(recyclerView);
                }

                this.scrolled = true;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // No-op.
        }

        @Override
        public void onPageSelected(int position) {
            // No-op.
        }
    }

    @Override
    public void onPlay(PlaybackItem item) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Launching needs an attached activity; a play request arriving without one is
            // dropped.
            PlayerLauncher.INSTANCE.launch(activity, item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading shows until the loader reports; the config and ids go to the callbacks, which
        // start loading once the activity exists.
        setSubtitle(getString(2131755337));
        setLoadingVisible(true);

        final Context context = requireContext();
        final ScheduleConfig config = new ScheduleConfig(
                context,
                true,
                ChannelCategory.all(),
                true);

        loaderCallbacks = new ScheduleLoaderCallbacks(this, playlistId, eventId,
                config, 2342, 2343);
        getLoaderManager().initLoader(2341, null, loaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve intent and log the schedule event.
        Bundle args = getArguments();

        // Arguments are read as Intent extras; absent ids default to -1.
        Intent intent = CommonUtils.bundleToIntent(args);

        playlistId = intent.getLongExtra("playlist_id", -1);
        eventId = intent.getLongExtra("_id", -1);
        title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            // Logs a schedule view under the title only when one is given.
            DeferredLogger.getInstance().queueEvent("/Schedule/" + title);
        }

        // Only a fresh creation jumps to today's page; a restored fragment skips the jump.
        scrollToNow = savedInstanceState == null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops ticks while paused; onResume restarts them.
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts only when days are loaded; otherwise onProgramsLoaded starts it.
        if (pagerAdapter.getCount() > 0) {
            startRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The refresh worker thread is released with the fragment.
        executor.shutdownNow();
    }
}
