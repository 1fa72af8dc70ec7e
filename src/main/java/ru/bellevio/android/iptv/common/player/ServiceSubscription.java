/*
 * Promise that waits for the playback service from its constructor by handing a
 * ServiceSubscriptionConsumer to whenAvailable. If the service is already known, that consumer
 * runs during construction, after context has been set. resolveService resolves the given
 * subscription with a value.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;

import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.Scheduler;
import ru.bellevio.android.iptv.common.util.async.TaskQueue;

class ServiceSubscription extends Promise {

    final Context context;

    ServiceSubscription(Scheduler scheduler, TaskQueue taskQueue, Context context) {
        super(scheduler, taskQueue);
        this.context = context;
        PlaybackServiceHolder.whenAvailable(context, new ServiceSubscriptionConsumer(this));
    }

    public static void resolveService(ServiceSubscription serviceSubscription, Object obj) {
        serviceSubscription.resolve(obj);
    }
}
