package ru.bellevio.android.iptv.common.provider;

/**
 * Holds a channel name, URL and flag and passes them to DatabaseWriter.setFavorite when run.
 */
public final class FavoriteByNameTask implements Runnable {
    public final DatabaseWriter target;
    public final String name;
    public final String url;
    public final boolean value;

    public FavoriteByNameTask(final DatabaseWriter databaseWriter,
                              final String name, final String url, final boolean value) {
        this.target = databaseWriter;
        this.name = name;
        this.url = url;
        this.value = value;
    }

    @Override
    public final void run() {
        target.setFavorite(name, url, value);
    }
}
