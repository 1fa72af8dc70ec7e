/*
 * Tests a cursor row with the adapter's isParentalControlled, so lists and selections can check
 * the parental lock of a channel row.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;

import androidx.core.util.Predicate;

/**
 * Channels locked by themselves or by their category.
 */
public class ParentalLockPredicate implements Predicate<Cursor> {

    private final ChannelsAdapter adapter;

    public ParentalLockPredicate(ChannelsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean test(Cursor cursor) {
        return adapter.isParentalControlled(cursor);
    }
}
