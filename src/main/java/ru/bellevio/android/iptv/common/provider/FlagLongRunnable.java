/*
 * Holds a DatabaseWriter, a boolean and a long fixed at construction, and when run passes the two
 * values unchanged to the writer's setCategoryParentalControlById, so the call can go anywhere a
 * Runnable is accepted.
 */
package ru.bellevio.android.iptv.common.provider;

public final class FlagLongRunnable implements Runnable {
    public final DatabaseWriter target;

    public final boolean flag;
    public final long value;

    public FlagLongRunnable(final DatabaseWriter databaseWriter,
                            final boolean flag, final long value) {
        this.target = databaseWriter;
        this.flag = flag;
        this.value = value;
    }

    @Override
    public final void run() {
        target.setCategoryParentalControlById(flag, value);
    }
}
