/*
 * Bundles a DatabaseWriter with a raw List and a Runnable at construction; run hands both to the
 * writer's updateSortOrder unchanged, so the sort order update can be scheduled like any Runnable.
 */
package ru.bellevio.android.iptv.common.provider;

import java.util.List;

public final class ListCallbackRunnable implements Runnable {
    public final DatabaseWriter target;

    public final List list;
    public final Runnable callback;

    public ListCallbackRunnable(final DatabaseWriter databaseWriter,
                                final List list, final Runnable runnable) {
        this.target = databaseWriter;

        this.list = list;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        target.updateSortOrder(list, callback);
    }
}
