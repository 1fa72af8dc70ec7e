package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;

import androidx.core.util.Predicate;

/**
 * Channels whose category is locked; their own lock can't be toggled.
 */
public class ParentalToggleBlockedPredicate implements Predicate<Cursor> {

    private final ChannelsAdapter adapter;

    public ParentalToggleBlockedPredicate(ChannelsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean test(Cursor cursor) {
        return adapter.isCategoryLocked(cursor);
    }
}
