/*
 * Stores a DatabaseWriter, a boolean and a String when built, and on run calls the writer's
 * setChannelParentalControl with exactly those two values, so the call can wait in any Runnable
 * queue.
 */
package ru.bellevio.android.iptv.common.provider;

public final class FlagStringRunnable implements Runnable {
    public final DatabaseWriter target;

    public final boolean flag;
    public final String argument;

    public FlagStringRunnable(final DatabaseWriter databaseWriter,
                              final boolean flag, final String argument) {
        this.target = databaseWriter;

        this.flag = flag;
        this.argument = argument;
    }

    @Override
    public final void run() {
        target.setChannelParentalControl(flag, argument);
    }
}
