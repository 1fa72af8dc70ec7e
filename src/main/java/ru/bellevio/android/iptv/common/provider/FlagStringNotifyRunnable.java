/*
 * Captures a DatabaseWriter, a boolean and a String at construction; run forwards the boolean and
 * the String unchanged, in that order, to setCategoryParentalControl, so the call can be deferred
 * to any code that runs a Runnable.
 */
package ru.bellevio.android.iptv.common.provider;

public final class FlagStringNotifyRunnable implements Runnable {
    public final DatabaseWriter target;

    public final boolean flag;
    public final String argument;

    public FlagStringNotifyRunnable(final DatabaseWriter databaseWriter,
                                    final boolean flag, final String argument) {
        this.target = databaseWriter;

        this.flag = flag;
        this.argument = argument;
    }

    @Override
    public final void run() {
        target.setCategoryParentalControl(flag, argument);
    }
}
