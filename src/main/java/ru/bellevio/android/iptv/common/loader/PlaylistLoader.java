package ru.bellevio.android.iptv.common.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import lib.core.data.tvg.query.QueryBuilder;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.ChannelValidator;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.util.async.Scheduler;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;

/**
 * Finds a channel of a playlist by its number, e.g. for the digits typed in the player.
 */
public final class PlaylistLoader {

    /** Adds its own conditions to the channel query. */
    public interface Callback {
        int DEFAULT_FLAGS = 0;

        void onQueryReady(QueryBuilder query);
    }

    private static final Scheduler scheduler = Scheduler.create();

    private PlaylistLoader() {
    }

    /**
     * Queries off the main thread. The first playable one of at most limit channels numbered
     * number in the category's list goes to consumer on the main thread, or null without one.
     */
    public static void load(Context context, FragmentActivity host, long playlistId, int number,
                            ChannelCategory category, int limit, Consumer<PlaybackItem> consumer) {
        Context appContext = context.getApplicationContext();
        scheduler.supplyAsync(() -> find(appContext, playlistId, number, category, limit))
                .thenAcceptOn(channel -> consumer.accept(channel == Boolean.FALSE ? null
                        : ChannelValidator.resolve(host, host.getSupportFragmentManager(), (Channel) channel)));
    }

    private static Object find(Context context, long playlistId, int number, ChannelCategory category,
                               int limit) {
        ScheduleConfig reader = new ScheduleConfig(context, false, category, false);
        Cursor cursor = reader.createLoader(playlistId, category, null,
                query -> query.addCondition("number=?", String.valueOf(number))).loadInBackground();
        if (cursor == null) {
            return Boolean.FALSE;
        }
        try {
            reader.prepare(cursor);
            for (int i = 0; i < Math.min(limit, reader.getItemCount()); i++) {
                Channel channel = reader.getPlayerItem(reader.getCursorAt(i));
                if (ChannelValidator.isPlayable(new PlaybackItem(Uri.parse(channel.getUrl()), channel))) {
                    return channel;
                }
            }
            return Boolean.FALSE;
        } finally {
            cursor.close();
        }
    }
}
