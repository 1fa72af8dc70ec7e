/*
 * Pairs a DatabaseWriter with ContentValues and a String given at construction; run calls the
 * writer's saveUrl with both, unchanged and in that order, so the save can be scheduled wherever a
 * Runnable is accepted. The constructor keeps the ContentValues reference it was given rather than
 * a copy.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentValues;

public final class ValuesStringRunnable implements Runnable {
    public final DatabaseWriter target;
    public final ContentValues values;
    public final String argument;

    public ValuesStringRunnable(final DatabaseWriter databaseWriter,
                                final ContentValues contentValues, final String argument) {
        this.target = databaseWriter;
        this.values = contentValues;
        this.argument = argument;
    }

    @Override
    public final void run() {
        target.saveUrl(values, argument);
    }
}
