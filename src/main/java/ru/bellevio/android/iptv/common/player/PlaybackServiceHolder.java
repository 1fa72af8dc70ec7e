/*
 * Process-wide holder for a single binding to PlaybackService. bind or whenAvailable starts the
 * binding; the connection callback publishes the service in a LiveData that getService reads, and
 * a disconnect or a dead binding publishes null. whenAvailable hands the service to a consumer at
 * once if it is known, or otherwise through a one-shot observer; subscribe wraps the same wait in
 * a Promise. The connected and bound flags, changed under the holder's monitor, keep bindService
 * from being called again while a bind is pending or established.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.Scheduler;
import ru.bellevio.android.iptv.common.util.async.TaskQueue;

public final class PlaybackServiceHolder {

    private static final String TAG = "m3";

    private static final PlaybackServiceHolder INSTANCE = new PlaybackServiceHolder();

    private ServiceConnection connection;
    /**
     * True from a successful bindService call until the connection arrives or a reset happens;
     * blocks duplicate binds in that time.
     */
    private volatile boolean bound;
    private volatile boolean connected;
    private MutableLiveData serviceLiveData;

    private PlaybackServiceHolder() {
        this.serviceLiveData = new MutableLiveData();
        this.connection = new ServiceConnection() {
            @Override
            public void onBindingDied(ComponentName componentName) {
                PlaybackServiceHolder.reset(PlaybackServiceHolder.this);
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // bound is cleared on connect because connected now blocks further binds.
                synchronized (PlaybackServiceHolder.INSTANCE) {
                    PlaybackServiceHolder.this.connected = true;
                    PlaybackService service = ((PlaybackService.PlaybackBinder) iBinder).getService();
                    // setValue must run on the main thread, where ServiceConnection callbacks are
                    // delivered.
                    PlaybackServiceHolder.this.serviceLiveData.setValue(service);
                    PlaybackServiceHolder.this.bound = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                PlaybackServiceHolder.reset(PlaybackServiceHolder.this);
            }
        };
    }

    @Nullable
    public static PlaybackService getService() {
        return (PlaybackService) INSTANCE.serviceLiveData.getValue();
    }

    public static void bind(Application application) {
        bindToService(application.getApplicationContext());
    }

    private static void bindToService(Context context) {
        PlaybackServiceHolder playbackServiceHolder = INSTANCE;
        synchronized (playbackServiceHolder) {
            // When bindService returns false, bound stays false, so the next call tries again; an
            // exception is logged and likewise allows a retry.
            if (!playbackServiceHolder.connected && !playbackServiceHolder.bound) {
                try {
                    playbackServiceHolder.bound = context.bindService(new Intent(context, PlaybackService.class), playbackServiceHolder.connection, 1);
                } catch (Exception e) {
                    AppLogger.getInstance().logError(TAG, "bindService", e);
                }
            }
        }
    }

    /**
     * The service value is cleared, so getService returns null until the next connection.
     * Observers already registered stay attached and receive the next service.
     */
    static void reset(PlaybackServiceHolder playbackServiceHolder) {
        synchronized (playbackServiceHolder) {
            playbackServiceHolder.connected = false;
            playbackServiceHolder.bound = false;
            // LiveData allows setValue only on the main thread, so other threads post the null,
            // which then takes effect later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                playbackServiceHolder.serviceLiveData.setValue(null);
            } else {
                playbackServiceHolder.serviceLiveData.postValue(null);
            }
        }
    }

    /**
     * Starts binding if needed, then delivers a known service synchronously. Otherwise an observer
     * waits for the first non-null value, delivers it once and removes itself even if the consumer
     * throws. With a LifecycleOwner context, delivery happens only while that owner is at least
     * started, and the observer is dropped when the owner is destroyed; otherwise it stays
     * registered until a service arrives.
     */
    public static void whenAvailable(Context context, Consumer onServiceAvailable) {
        bindToService(context);
        PlaybackService service = getService();
        if (service != null) {
            onServiceAvailable.accept(service);
            return;
        }
        Observer<PlaybackService> observer = new Observer<PlaybackService>() {
            @Override
            public void onChanged(@Nullable PlaybackService obj) {
                if (obj != null) {
                    try {
                        onServiceAvailable.accept(obj);
                    } finally {
                        INSTANCE.serviceLiveData.removeObserver(this);
                    }
                }
            }
        };
        if (context instanceof LifecycleOwner) {
            INSTANCE.serviceLiveData.observe((LifecycleOwner) context, observer);
        } else {
            INSTANCE.serviceLiveData.observeForever(observer);
        }
    }

    /**
     * Captures the calling thread's looper and its current task queue, which the returned promise
     * is created with.
     */
    public static Promise subscribe(Context context) {
        Scheduler createForLooper = Scheduler.createForLooper(Looper.myLooper());
        TaskQueue taskQueue = createForLooper.currentQueue();
        return new ServiceSubscription(createForLooper, taskQueue, context);
    }
}
