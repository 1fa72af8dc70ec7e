package tvg.lib.data.store;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells readers of the guide that an import was committed. Listeners are called on the main
 * thread, whichever thread reports the update.
 */
public final class TvgUpdates {

    public interface Listener {
        void onUpdate();
    }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private TvgUpdates() {
    }

    public static void register(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public static void addObserver(Listener listener) {
        register(listener);
    }

    public static void removeObserver(Listener listener) {
        unregister(listener);
    }

    public static void addListener(Listener listener) {
        register(listener);
    }

    public static void notifyUpdated() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                // A listener unregistered by an earlier one in this pass is skipped.
                if (listeners.contains(listener)) {
                    listener.onUpdate();
                }
            }
        });
    }
}
