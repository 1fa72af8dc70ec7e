/*
 * Click listener that hands every click to the channels fragment's handleClick, passing the
 * clicked view unchanged so the fragment decides what the click does.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class ChannelsClickListener implements View.OnClickListener {

    public final MediaControllerChannelsFragment fragment;

    public ChannelsClickListener(MediaControllerChannelsFragment mediaControllerChannelsFragment) {
        this.fragment = mediaControllerChannelsFragment;
    }

    @Override
    public final void onClick(View view) {
        MediaControllerChannelsFragment mediaControllerChannelsFragment = this.fragment;
        mediaControllerChannelsFragment.handleClick(view);
    }
}
