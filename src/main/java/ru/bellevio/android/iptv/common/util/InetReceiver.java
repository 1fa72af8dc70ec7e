/*
 * Turns each connectivity broadcast into a single yes/no "network usable" value and pushes it to
 * every consumer. The consumers sit in one static list that all receiver instances share. register
 * adds a consumer and hands it the current value at once, so it need not wait for a broadcast. The
 * value is worked out again from ConnectivityManager on each call and is not read from the intent.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.util.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connectivity broadcasts (registered by the application) passed on to the registered consumers
 * as "network available" true or false.
 */
public class InetReceiver extends BroadcastReceiver {

    /**
     * Copy-on-write, so a consumer may unregister itself inside accept while onReceive loops over
     * a snapshot.
     */
    private static final List<Consumer<Boolean>> consumers = new CopyOnWriteArrayList<>();

    /**
     * Adds a consumer and gives it the current state.
     */
    public static void register(Context context, Consumer<Boolean> consumer) {
        consumers.add(consumer);
        consumer.accept(isAvailable(context));
    }

    public static void unregister(Consumer<Boolean> consumer) {
        consumers.remove(consumer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = isAvailable(context);
        for (Consumer<Boolean> consumer : consumers) {
            consumer.accept(available);
        }
    }

    private static boolean isAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Having no connectivity service or no active network counts as unavailable.
        return info != null && info.isConnected();
    }
}
