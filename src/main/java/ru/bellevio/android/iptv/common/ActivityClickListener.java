/*
 * Forwards a click on any view it is attached to to one view of the activity hosting the playlists
 * fragment, using performClick so that view's own listeners run.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final PlaylistsFragment fragment;

    public ActivityClickListener(PlaylistsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // getActivity is null while the fragment is not attached, and in that case the click is
        // dropped instead of failing.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            // Forward the click to a view of the host activity.
            activity.findViewById(2131296524).performClick();
        }
    }
}
