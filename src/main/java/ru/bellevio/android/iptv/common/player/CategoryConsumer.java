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
        // A null item skips the category update but still reports false, so the consumer is called
        // exactly once either way.
        if (item != null) {
            ChannelCategory category = ChannelCategory.of(item.getChannel().getCategoryKey());
            CategoryItem categoryItem = new CategoryItem(category, item.getChannel().getCategoryTitle(), 0);
            activity.viewModel.getSelectedCategory().update(categoryItem);
        }

        consumer.accept(item != null);
    }
}
