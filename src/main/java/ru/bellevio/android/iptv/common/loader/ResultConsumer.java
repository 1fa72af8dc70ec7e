/*
 * Consumer that casts each accepted value to QueryBuilder and passes it to the callback's
 * onQueryReady.
 */
package ru.bellevio.android.iptv.common.loader;

import androidx.core.util.Consumer;

import lib.core.data.tvg.query.QueryBuilder;

public final class ResultConsumer implements Consumer {

    public final PlaylistLoader.Callback handler;

    public ResultConsumer(PlaylistLoader.Callback handler) {
        this.handler = handler;
    }

    @Override
    public final void accept(Object o) {
        handler.onQueryReady((QueryBuilder) o);
    }
}
