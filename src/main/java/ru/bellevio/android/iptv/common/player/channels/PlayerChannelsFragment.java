/*
 * Shows one category of channels as a plain list with dividers and remembers the category and row
 * of the playing channel. That row is highlighted only while the shown category has the same name
 * as the remembered group. The highlight is applied at once in setSelection when the adapter
 * exists, and again in onLoaded after each load, because a load can finish after the selection was
 * set. Next and previous ask the adapter for a neighbouring row and play it, with -1 meaning there
 * is none. getState and restoreState carry the group and row through a Bundle.
 */
package ru.bellevio.android.iptv.common.player.channels;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ListDividerDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;

/**
 * The channel list of the player's panel. It marks the playing channel and steps to the next or
 * previous one of its list.
 */
public class PlayerChannelsFragment extends ChannelsRecyclerFragment
        implements ChannelsRecyclerFragment.LoadStateListener {

    private static final String KEY_GROUP = "group";
    private static final String KEY_SELECTION = "selection";

    /**
     * Built lazily by getAdapter, so it stays null until a context exists; setSelection and
     * onLoaded read this field directly.
     */
    private ScheduleConfig adapter;
    // Category of the playing channel, and its row in that category's list.
    private String group;
    /**
     * -1 means no row is known; restoreState also falls back to -1 when the bundle lacks the key.
     */
    private int selection = -1;

    public void setup(long playlistId, ChannelCategory category, boolean showFavoritesTip) {
        setChannelsArguments(playlistId, category, showFavoritesTip);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for load events so that onLoaded can reapply the highlight; onDestroy removes
        // the registration again.
        addLoadStateListener(this);
    }

    @Override
    public void onDestroy() {
        removeLoadStateListener(this);
        super.onDestroy();
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new ImprovedLinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(requireContext(), RecyclerView.VERTICAL));
    }

    @Override
    public ScheduleConfig getAdapter() {
        // Returns null while detached if no adapter was built yet; once built, the same adapter is
        // kept even if the category or the channel-number setting changes later.
        if (adapter == null && getContext() != null) {
            adapter = new ScheduleConfig(requireContext(), getSettings().isShowChannelNumbers(),
                    getCategory(), false);
        }
        return adapter;
    }

    @Override
    public AppPreferences.ChannelsViewMode getSortType() {
        // Always List, which matches the linear layout manager set in onRecyclerViewCreated.
        return AppPreferences.ChannelsViewMode.List;
    }

    public ScheduleConfig getChannelCursor() {
        return getAdapter();
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /** The row of the playing channel; it counts only while this list shows its category. */
    public void setSelection(int position) {
        selection = position;
        // The row is stored even when it is not applied, so onLoaded can apply it after a load of
        // the matching category.
        if (adapter != null && isGroupShown()) {
            adapter.selectPosition(position);
        }
    }

    private boolean isGroupShown() {
        // For example, group "News" matches only while the shown category is named "News".
        return CommonUtils.areEqual(group, getCategory().getCategoryName());
    }

    public void playNext() {
        int position = getAdapter().getNextPosition();
        // -1 from the adapter means there is no neighbouring row, and then nothing is played.
        if (position != -1) {
            playChannel(position);
        }
    }

    public void playPrevious() {
        int position = getAdapter().getPreviousPosition();
        if (position != -1) {
            playChannel(position);
        }
    }

    public void playAt(int position) {
        playChannel(position);
    }

    public void focusCurrentChannel() {
        getAdapter().scrollToCurrent(false, true);
    }

    /** The hardware decoders first, then the software one, then around again. */
    public void toggleDecoder() {
        PlaybackService service = PlaybackServiceHolder.getService();
        // Needs both a bound service and a VideoActivity host, because the new mode is posted
        // through the activity; otherwise the call is ignored.
        if (service == null || !(getActivity() instanceof VideoActivity)) {
            return;
        }
        DecoderMode mode = service.getPlayer().getPlayerType();
        // The cycle is HARDWARE, then HARDWARE_PLUS, then SOFTWARE, then HARDWARE again; any other
        // mode also goes to HARDWARE.
        DecoderMode next = mode == DecoderMode.HARDWARE ? DecoderMode.HARDWARE_PLUS
                : mode == DecoderMode.HARDWARE_PLUS ? DecoderMode.SOFTWARE : DecoderMode.HARDWARE;
        ((VideoActivity) getActivity()).postScaleChange(next);
    }

    public void togglePlayPause() {
        PlaybackService service = PlaybackServiceHolder.getService();
        // Without a bound service there is no player, so nothing happens.
        if (service != null) {
            service.getPlayer().togglePlayback();
        }
    }

    /**
     * Only the group and the row are saved; the playlist and category arguments are not part of
     * this bundle.
     */
    public Bundle getState() {
        Bundle state = new Bundle();
        state.putString(KEY_GROUP, group);
        state.putInt(KEY_SELECTION, selection);
        return state;
    }

    public void restoreState(@Nullable Bundle state) {
        // A null bundle leaves the current values untouched.
        if (state != null) {
            group = state.getString(KEY_GROUP);
            selection = state.getInt(KEY_SELECTION, -1);
        }
    }

    @Override
    public void onLoaded() {
        // Reapplies the remembered row after every load, but only when a row is known and the
        // loaded category is the one of the playing channel.
        if (selection != -1 && isGroupShown()) {
            adapter.selectPosition(selection);
        }
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onReset() {
    }
}
