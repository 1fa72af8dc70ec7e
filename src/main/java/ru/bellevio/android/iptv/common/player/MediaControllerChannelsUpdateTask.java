/*
 * Runnable that makes the given channels fragment hide its categories when run. The fragment is
 * fixed at construction.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerChannelsUpdateTask implements Runnable {
    public final MediaControllerChannelsFragment fragment;

    public MediaControllerChannelsUpdateTask(MediaControllerChannelsFragment mediaControllerChannelsFragment) {
        fragment = mediaControllerChannelsFragment;
    }


    @Override
    public final void run() {
        fragment.hideCategories();
    }
}
