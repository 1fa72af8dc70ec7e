/*
 * Builds a CursorLoader over the provider's categories URI, filtered by the playlist id from
 * getGroupId. It turns the finished cursor into CategoryItem entries and passes them to
 * onChannelsLoaded. Subclasses supply the context and id and handle both outcomes; a null or
 * closed cursor goes to onNoChannels instead. Optional Favorites and All entries lead the list,
 * followed by one item per row in cursor order.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.category.CategoryItem;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.provider.ProviderUris;

/**
 * Loads the categories of a playlist, with their lock flag and channel count, as a list of
 * CategoryItem.
 */
public abstract class LoaderCallbacksBase implements LoaderManager.LoaderCallbacks<Cursor> {

    private final boolean withSpecialPages;

    /**
     * @param withSpecialPages put the Favorites and All pages before the categories, for lists that
     *                         have no separate tabs for them.
     */
    protected LoaderCallbacksBase(boolean withSpecialPages) {
        this.withSpecialPages = withSpecialPages;
    }

    protected abstract Context getActivityContext();

    protected abstract long getGroupId();

    protected abstract void onChannelsLoaded(List channels);

    protected abstract void onNoChannels();

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection names must match the column lookups in onLoadFinished. No sort order is
        // given, so rows come in the provider's order.
        return new CursorLoader(getActivityContext(), ProviderUris.getInstance().getCategoriesUri(),
                new String[]{"title", "parental_control", "channels_count"},
                "playlist_id=?", new String[]{String.valueOf(getGroupId())}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // An open but empty cursor still passes, giving just the special pages or an empty list.
        if (cursor == null || cursor.isClosed()) {
            onNoChannels();
            return;
        }
        List<CategoryItem> items = new ArrayList<>();
        if (withSpecialPages) {
            // -1 hides the count of the special pages.
            items.add(new CategoryItem(ChannelCategory.favorites(), false, -1));
            items.add(new CategoryItem(ChannelCategory.all(), false, -1));
        }
        int title = cursor.getColumnIndexOrThrow("title");
        int locked = cursor.getColumnIndexOrThrow("parental_control");
        int count = cursor.getColumnIndexOrThrow("channels_count");
        // Starting from -1 reads every row even if the cursor was moved before, as the same cursor
        // can be delivered again.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            // A null parental_control counts as unlocked; any non-zero value locks the category.
            items.add(new CategoryItem(ChannelCategory.category(cursor.getString(title)),
                    !cursor.isNull(locked) && cursor.getInt(locked) != 0, cursor.getInt(count)));
        }
        onChannelsLoaded(items);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
