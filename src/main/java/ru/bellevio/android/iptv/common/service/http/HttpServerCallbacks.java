package ru.bellevio.android.iptv.common.service.http;

import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners HttpServerService reports to. The service runs apart from its clients, which only
 * start it with an intent, so they register here.
 */
public final class HttpServerCallbacks {

    private static final CopyOnWriteArrayList<HttpServerListener> listeners = new CopyOnWriteArrayList<>();

    private HttpServerCallbacks() {
    }

    public static void register(HttpServerListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void unregister(HttpServerListener listener) {
        listeners.remove(listener);
    }

    static void notifyListeners(Intent intent) {
        for (HttpServerListener listener : listeners) {
            listener.onNewIntent(intent);
        }
    }
}
