/*
 * Runnable that makes the given channels fragment show its categories when run. It holds no other
 * state.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerChannelsRefreshTask implements Runnable {
    public final MediaControllerChannelsFragment fragment;
    public MediaControllerChannelsRefreshTask(MediaControllerChannelsFragment mediaControllerChannelsFragment) {
        fragment = mediaControllerChannelsFragment;
    }


    @Override
    public final void run() {
        fragment.showCategories();
    }
}
