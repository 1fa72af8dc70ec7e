/*
 * A click listener that hands every click to the fragment's onUnlockClick with the clicked view,
 * whatever that view is.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class MediaPlayerPresenter implements View.OnClickListener {

    public final MediaControllerFragment fragment;

    public MediaPlayerPresenter(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onUnlockClick(v);
    }
}
