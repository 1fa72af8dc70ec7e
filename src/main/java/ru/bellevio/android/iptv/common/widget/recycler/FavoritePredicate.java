package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;

import androidx.core.util.Predicate;

/**
 * Favorite channels, for the favorite set/remove choice of a selection.
 */
public class FavoritePredicate implements Predicate<Cursor> {

    private final ChannelsAdapter adapter;

    public FavoritePredicate(ChannelsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean test(Cursor cursor) {
        return adapter.isFavorite(cursor);
    }
}
