package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;

import androidx.lifecycle.Observer;
import androidx.work.Operation;

/**
 * Removes a guide source once the cancellation of its import has a result.
 */
class SourceRemovalObserver implements Observer<Operation.State> {

    private final TvgSourcesFragment fragment;
    private final long id;
    private final Context context;
    private final String url;

    SourceRemovalObserver(TvgSourcesFragment fragment, long id, Context context, String url) {
        this.fragment = fragment;
        this.id = id;
        this.context = context;
        this.url = url;
    }

    @Override
    public void onChanged(Operation.State state) {
        fragment.removeSource(id, context, url, state);
    }
}
