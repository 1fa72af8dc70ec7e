/*
 * Channel list variant with an EPG row: each item shows the channel name, logo and lock state,
 * plus the program timeline for its row. Each holder enlarges its layout height once at creation
 * to fit the top section and any title taller than the EPG strip. Clicks go to the info view
 * instead of the whole item.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.tvg.ProgramTimeline;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class TvgChannelsAdapter extends TvgCursorRecyclerAdapter {

    public TvgChannelsAdapter(@NonNull Context context,
                              boolean showChannelNumbers,
                              @NonNull ChannelCategory category) {
        super(context, showChannelNumbers, false, category, true);
    }

    @Override
    public ItemViewHolder createHolder(@NonNull ViewGroup parent) {
        return new ChannelViewHolder(getInflater().inflate(R.layout.channel_epg_list_item, parent, false),
                getPlaceholder(),
                getClickListener());
    }

    @Override
    public void onBindCursor(RecyclerView.ViewHolder holder, Cursor c) {
        ChannelViewHolder h = (ChannelViewHolder) holder;
        String channelName = readName(c);

        // c already sits on the source row, so its position selects the matching program timeline.
        ProgramTimeline timeline = getProgramAt(c.getPosition());

        h.bindChannel(channelName, formatTitle(channelName, c), readLogo(c),
                getChannelSettings(), isProtected(c));
        h.bindProgram(timeline, c);
    }

    protected static class ChannelViewHolder extends BaseChannelViewHolder implements View.OnClickListener {

        ChannelViewHolder(final View container,
                          Drawable placeholder,
                          ItemClickListener clickListener) {
            super(container, placeholder, clickListener);

            // Measures without constraints to get natural heights before any layout pass, because
            // the holder sets its own height.
            View topView = getTopView();
            topView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int topViewHeight = topView.getMeasuredHeight();

            TextView nameView = getTitleView();
            nameView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int nameViewHeight = nameView.getMeasuredHeight();

            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) container.findViewById(R.id.epg_programs).getLayoutParams();
            int epgViewHeight = l.height + l.bottomMargin;

            // Example: a 60 px title against a 40 px strip with an 8 px bottom margin adds 12 px
            // to the top height.
            if (nameViewHeight > epgViewHeight) {
                topViewHeight += (nameViewHeight - epgViewHeight);
            }

            ViewGroup.LayoutParams params = container.getLayoutParams();
            int verticalMargins = container.getPaddingTop() + container.getPaddingBottom();
            // Adds to the layout's existing height instead of replacing it, so the XML height
            // serves as the base.
            params.height = params.height + topViewHeight + verticalMargins;
            container.setLayoutParams(params);
        }

        @Override
        protected void bindDetails(@Nullable ProgramTimeline timeline, Cursor c) {
            // The title is clamped to two ellipsized lines while the expand indicator is visible,
            // and is unlimited otherwise.
            if (expandIndicator.getVisibility() == View.VISIBLE) {
                getTitleView().setMaxLines(2);
                getTitleView().setEllipsize(TextUtils.TruncateAt.END);
            } else {
                getTitleView().setMaxLines(Integer.MAX_VALUE);
                getTitleView().setEllipsize(null);
            }
        }
    }

    @Override
    protected View getClickableView(ItemViewHolder holder) {
        // Only the info area receives the click listeners; it also gets the default background.
        View v = ((ChannelViewHolder) holder).itemView.findViewById(R.id.info);
        TintUtils.applyDefaultBackground(v);
        return v;
    }
}
