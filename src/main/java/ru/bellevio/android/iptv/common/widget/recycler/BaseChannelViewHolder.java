/*
 * Binds one channel row: bindChannel fills the title, logo and locked dimming, and bindProgram
 * fills two equal text cells in the guide strip, then hands the same timeline and cursor to the
 * subclass's bindDetails. The strip cells are created in the constructor, so the layout needs only
 * an empty R.id.epg_programs group. Clicks go to the adapter's listener with this row's adapter
 * position.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.util.Date;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.icons.ChannelSettings;
import ru.bellevio.android.iptv.common.tvg.ProgramTimeline;

/**
 * A channel row with its guide strip: the current programme (with its elapsed part) and the next
 * one.
 */
public abstract class BaseChannelViewHolder extends ItemViewHolder {

    private final Drawable placeholder;
    private final ChannelsAdapter.ItemClickListener clickListener;
    private final View topView;
    private final TextView titleView;
    private final ImageView logoView;
    private final TextView currentView;
    private final TextView nextView;
    private final DateFormat timeFormat;
    protected final View expandIndicator;

    public BaseChannelViewHolder(@NonNull View itemView, Drawable placeholder,
                                 ChannelsAdapter.ItemClickListener clickListener) {
        super(itemView);
        this.placeholder = placeholder;
        this.clickListener = clickListener;
        topView = itemView.findViewById(R.id.top_view);
        titleView = itemView.findViewById(R.id.title);
        logoView = itemView.findViewById(R.id.logo);
        expandIndicator = itemView.findViewById(R.id.expand_indicator);
        // Current programme first, next second; width 0 with weight 1 splits the strip evenly
        // between them.
        ViewGroup strip = itemView.findViewById(R.id.epg_programs);
        currentView = addProgramView(strip);
        nextView = addProgramView(strip);
        // Follows the device's 12 or 24 hour setting, read once per holder.
        timeFormat = android.text.format.DateFormat.getTimeFormat(itemView.getContext());
    }

    private static TextView addProgramView(ViewGroup strip) {
        TextView view = new TextView(strip.getContext());
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        strip.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    public View getTopView() {
        return topView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void bindChannel(String name, String title, String logo, ChannelSettings settings, boolean locked) {
        titleView.setText(title);
        // The name, not the shown title, is set as the content description for accessibility.
        itemView.setContentDescription(name);
        settings.loadLogo(logoView, logo, placeholder);
        // Locked channels stay visible but at half opacity.
        itemView.setAlpha(locked ? 0.5f : 1f);
    }

    /** Empty lines while the programmes are not known (yet). */
    public void bindProgram(@Nullable ProgramTimeline timeline, Cursor c) {
        ProgramInfo current = timeline != null ? timeline.getCurrent() : null;
        ProgramInfo next = timeline != null ? timeline.getNext() : null;
        // The progress value is divided by 10 and negatives clamp to 0, so 457 shows as "45%" and
        // -20 as "0%"; a non-null current implies timeline is non-null here.
        currentView.setText(current == null ? null
                : current.getTitle() + " (" + Math.max(0, timeline.getProgress()) / 10 + "%)");
        // The next programme is prefixed with its start time in the holder's time format.
        nextView.setText(next == null ? null
                : timeFormat.format(new Date(next.getStartTime())) + " " + next.getTitle());
        bindDetails(timeline, c);
    }

    protected abstract void bindDetails(@Nullable ProgramTimeline timeline, Cursor c);

    @Override
    public void onClick(View v) {
        // Without a listener the click is dropped.
        if (clickListener != null) {
            clickListener.onItemClick(getBindingAdapterPosition(), v);
        }
    }
}
