package ru.bellevio.android.iptv.common.chromecast.actions;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Runs its runnable when the result arrives, whatever the result is.
 */
public final class RunnableCallback implements ResultCallback<Result> {
    private final Runnable runnable;

    public RunnableCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(@NonNull Result result) {
        runnable.run();
    }
}
