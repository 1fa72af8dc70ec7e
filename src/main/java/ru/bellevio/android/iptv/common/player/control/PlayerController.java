/*
 * Gives access to the playback service and its player through promises. fromContext subscribes to
 * the service and wraps that subscription with a Scheduler built for the playback looper. The
 * methods below derive player promises from the stored service promise with PlaybackServiceMapper
 * and return new ServiceDispatcher objects over them.
 */
package ru.bellevio.android.iptv.common.player.control;

import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.Scheduler;

public class PlayerController extends ServiceDispatcher {
    public PlayerController(Promise promise) {
        super(promise, promise.transform(PlaybackServiceMapper.INSTANCE));
    }

    public static PlayerController fromContext(Context context) {
        Scheduler scheduler = Scheduler.createForLooper(PlaybackService.getPlaybackLooper());
        return new PlayerController(scheduler.chain(PlaybackServiceHolder.subscribe(context)));
    }

    /**
     * Attaches the consumer to the player promise and returns a dispatcher built on the promise
     * that thenAccept returns.
     */
    public ServiceDispatcher observePlayer(Consumer consumer) {
        Promise promise = this.service.transform(PlaybackServiceMapper.INSTANCE).thenAccept(consumer);
        return new ServiceDispatcher(promise, promise);
    }

    /**
     * The dispatcher's service becomes the flatMap result, so callers work with the transformed
     * value rather than with the player itself.
     */
    public ServiceDispatcher transformService(Function transformation) {
        Promise playerPromise = this.service.transform(PlaybackServiceMapper.INSTANCE);
        Promise transformed = playerPromise.flatMap(transformation);
        return new ServiceDispatcher(transformed, playerPromise);
    }
}
