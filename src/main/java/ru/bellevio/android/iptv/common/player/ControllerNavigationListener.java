/*
 * Turns a click into playNext or playPrevious on the fragment's player controller, chosen by a
 * flag fixed at construction, and then asks the fragment to show its controller in the default
 * way.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

/** The controller's previous and next buttons: play the neighbouring channel of the list. */
public final class ControllerNavigationListener implements View.OnClickListener {

    public final MediaControllerFragment fragment;

    private final boolean next;

    public ControllerNavigationListener(MediaControllerFragment fragment) {
        // The one-argument form builds a listener for the previous button.
        this(fragment, false);
    }

    public ControllerNavigationListener(MediaControllerFragment fragment, boolean next) {
        this.fragment = fragment;
        this.next = next;
    }

    @Override
    public void onClick(View view) {
        if (next) {
            fragment.getPlayerController().playNext();
        } else {
            fragment.getPlayerController().playPrevious();
        }
        // Runs after either direction, whatever the controller did with the step.
        fragment.showControllerDefault();
    }
}
