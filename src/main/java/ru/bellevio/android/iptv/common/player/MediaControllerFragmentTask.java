/*
 * Runnable that calls showControllerDefault on the fragment given at construction each time it
 * runs.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerFragmentTask implements Runnable {
    public final MediaControllerFragment fragment;
    public MediaControllerFragmentTask(MediaControllerFragment mediaControllerFragment) {
        fragment = mediaControllerFragment;
    }

    @Override
    public final void run() {
        fragment.showControllerDefault();
    }
}
