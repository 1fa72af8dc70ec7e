/*
 * Keeps a DatabaseWriter, a Uri and a String from construction and, when run, calls the writer's
 * setLogo with that Uri and String, so the call can run wherever a Runnable is accepted.
 */
package ru.bellevio.android.iptv.common.provider;

import android.net.Uri;

public final class UriStringRunnable implements Runnable {
    public final DatabaseWriter target;

    public final Uri uri;
    public final String argument;

    public UriStringRunnable(final DatabaseWriter databaseWriter, final Uri uri,
                             final String argument) {
        this.target = databaseWriter;

        this.uri = uri;
        this.argument = argument;
    }

    @Override
    public final void run() {
        target.setLogo(uri, argument);
    }
}
