/*
 * Relays every global focus change in a view tree to the controller view's onGlobalFocusChanged
 * with both the old and the new focused view. Either view may be null when focus enters or leaves
 * the tree.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Notifies media controller view when view with focus changes
 */
public final class FocusChangeListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final MediaControllerView controllerView;

    public FocusChangeListener(MediaControllerView controllerView) {
        this.controllerView = controllerView;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        controllerView.onGlobalFocusChanged(oldFocus, newFocus);
    }
}
