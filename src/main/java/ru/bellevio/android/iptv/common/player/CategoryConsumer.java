package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.category.CategoryItem;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class CategoryConsumer implements Consumer<PlaybackItem> {
    public final VideoActivity activity;
    public final Consumer<Boolean> consumer;

    public CategoryConsumer(VideoActivity activity, Consumer<Boolean> consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }

    @Override
    public void accept(PlaybackItem item) {
        // A found item shows its category in the panel and plays. A null item skips both but still
        // reports false, so the consumer is called exactly once either way.
        if (item != null) {
            ChannelCategory category = ChannelCategory.of(item.getChannel().getCategoryKey());
            CategoryItem categoryItem = new CategoryItem(category, false, 0);
            activity.mediaController.getChannelsFragment().onCategorySelected(categoryItem);
            activity.playItem(item);
        }

        consumer.accept(item != null);
    }
}
