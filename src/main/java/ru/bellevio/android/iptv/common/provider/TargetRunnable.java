/*
 * Wraps a DatabaseWriter so that running it calls resetLogos with no arguments.
 */
package ru.bellevio.android.iptv.common.provider;

public final class TargetRunnable implements Runnable {
    public final DatabaseWriter target;

    public TargetRunnable(final DatabaseWriter databaseWriter) {
        this.target = databaseWriter;
    }

    @Override
    public final void run() {
        target.resetLogos();
    }
}
