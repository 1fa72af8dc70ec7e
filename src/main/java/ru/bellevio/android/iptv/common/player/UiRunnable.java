/*
 * Guards an action so it runs only while the activity is not finishing and its lifecycle is at
 * least CREATED; otherwise the run is dropped and not retried.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

public final class UiRunnable implements Runnable {
    public final VideoActivity activity;

    @NonNull
    public final Runnable action;

    public UiRunnable(VideoActivity activity, @NonNull Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        // isAtLeast(CREATED) is false for DESTROYED and INITIALIZED, so a destroyed activity is
        // skipped even when isFinishing is false.
        if (!activity.isFinishing() &&
                activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            action.run();
        }
    }
}
