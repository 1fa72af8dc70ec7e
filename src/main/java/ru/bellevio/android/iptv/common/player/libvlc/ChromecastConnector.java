/*
 * Keeps one shared LibVLC renderer search in step with a receiver state and the Cast session, and
 * supplies the RendererItem whose name matches the connected Cast device. init builds the
 * instance, which registers a receiver whose Boolean drives setEnabled; enabling posts
 * discoverRenderers to the playback looper, which starts one RendererDiscoverer per description on
 * its own pool while renderer events fill the list. withRenderer queues findRenderer on a
 * single-thread executor; it waits for that pool, matches by name and stores the result that
 * fetchRenderer reads. Disabling posts a teardown to the same looper, so start and stop run in
 * posting order.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.MainThread;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.cast.framework.Session;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.ChromecastSessionCallback;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.InetReceiver;

public class ChromecastConnector {

    private static final String TAG = "l0";
    public static final int STATE_IDLE = 0;

    /**
     * Set by init and replaced on every later init call; getInstance throws until the first init
     * has run.
     */
    private static ChromecastConnector instance;

    private final Context context;

    /**
     * Plain lists; renderers is accessed under its own lock. They are filled by onRendererEvent,
     * cleared by the stop task, and read by findRenderer on the executor thread.
     */
    private final List discoverers = new ArrayList<>();
    private final List renderers = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Number of discoverer start tasks not yet finished: discoverRenderers raises it once per
     * description and each startWithRetries lowers it in finally.
     */
    private final AtomicInteger pendingDiscoverers = new AtomicInteger();

    /**
     * withRenderer resets this before a search, findRenderer sets it to the match or null, and the
     * session-ended callback sets it to null.
     */
    private final ResettableValue<RendererItem> renderer = new ResettableValue<>(null);
    /**
     * Volatile because it is written on the playback looper and read on the search executor
     * thread; null before the first discovery and again after teardown.
     */
    private volatile ExecutorService discoverExecutor;
    private final RendererDiscoverer.EventListener eventListener = new RendererEventListener(this);
    /**
     * Start and teardown tasks are both posted through this handler, so they run one at a time in
     * the order they were posted.
     */
    private final Handler handler = new Handler(PlaybackService.getPlaybackLooper(), EmptyMessageCallback.INSTANCE);
    /**
     * Changed only under the instance lock, so repeated enables or disables post one task each
     * until the state flips.
     */
    private volatile boolean discovering;

    @MainThread
    private ChromecastConnector(Context context) {
        // Only the application context is kept, so the long-lived instance holds no Activity.
        this.context = context.getApplicationContext();

        InetReceiver.register(context, new ReceiverStateConsumer(this));

        // A session start checks for a renderer, and DeviceCheckConsumer logs a miss; a session
        // end drops the stored renderer.
        ChromecastService.getInstance(context).addListener(new ChromecastSessionCallback() {
            @Override
            protected void onSessionStarted(Session s) {
                withRenderer(DeviceCheckConsumer.INSTANCE);
            }

            @Override
            protected void onSessionEnded() {
                renderer.set(null);
            }
        }, true);
    }

    public static ChromecastConnector getInstance() {
        synchronized (ChromecastConnector.class) {
            if (instance == null) throw new NullPointerException(
                    "ChromecastConnector should be initialized");

            return instance;
        }
    }

    @MainThread
    public static void init(Context context) {
        synchronized (ChromecastConnector.class) {
            instance = new ChromecastConnector(context);
        }
    }

    private void startDiscovery() {
        synchronized(this) {
            if (discovering) return;

            discovering = true;
            handler.post(new DiscoverStartTask(this));
        }
    }

    /**
     * Three quick answers come first: true if a renderer is already stored; false if cast
     * transcoding is off or there is no device name. Otherwise the consumer is called later from
     * the search executor with findRenderer's result.
     */
    public void withRenderer(Consumer consumer) {
        RendererItem renderer = this.renderer.peek();
        if (renderer != null) {
            consumer.accept(Boolean.valueOf(true));
            return;
        }
        if (!AppPreferences.getInstance(this.context).isCastTranscodingEnabled()) {
            consumer.accept(Boolean.valueOf(false));
            return;
        }
        String castDeviceName = ChromecastService.getInstance(this.context).getCastDeviceName();
        if (castDeviceName == null) {
            consumer.accept(Boolean.valueOf(false));
        } else {
            this.renderer.reset();
            this.executor.submit(new DeviceSearchTask(this, consumer, castDeviceName));
        }
    }

    /**
     * Returns null when Cast is not connected or when the read fails or times out, after logging
     * the error.
     */
    public RendererItem fetchRenderer() {
        if (!ChromecastService.getInstance(this.context).isConnected()) {
            return null;
        }
        try {
            // wait only while discoverers are still running
            return this.renderer.get(pendingDiscoverers.get() > 0 ? 1 : 0, TimeUnit.MINUTES);
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "Error getting RendererItem", e);
            return null;
        }
    }

    /**
     * Runs on the single search executor. It waits up to 5 s (50 × 100 ms) for a discovery pool to
     * exist, then up to 15 s for it to end, then takes the first renderer whose display name or
     * name equals deviceName, ignoring case.
     */
    public void findRenderer(Consumer consumer, String deviceName) {
        startDiscovery();
        RendererItem rendererItem;

        // Each start task sleeps ten to sixty seconds, so this 15-second wait can end early.
        // Matching then uses whatever renderers have been added by that point.
        // discoverRenderers creates the executor on the playback looper, so a search made before a
        // (re)started discovery has its pool waits for it.
        for (int i = 0; i < 50 && this.discoverExecutor == null; i++) {
            SystemClock.sleep(100);
        }
        ExecutorService discovery = this.discoverExecutor;
        // With no pool after 5 s, or one already terminated, matching starts at once against the
        // current list.
        if (discovery != null && !discovery.isTerminated()) {
            try {
                discovery.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AppLogger.getInstance().logError(TAG, "waitDiscover", e);
            }
        }
        boolean contains = false;
        synchronized (this.renderers) {
            Iterator it = this.renderers.iterator();
            while (it.hasNext()) {
                RendererItem item = (RendererItem) it.next();
                // For example, a device name "Living Room" matches an item whose displayName is
                // "living room".
                if (item.displayName.equalsIgnoreCase(deviceName) || item.name.equalsIgnoreCase(deviceName)) {
                    this.renderer.set(item);
                    contains = true;
                    break;
                }
            }
        }
        if (!contains) {
            // Leaves the reset state, so later fetchRenderer calls don't wait for a match.
            this.renderer.set(null);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceName);
            String[] arr;
            synchronized (this.renderers) {
                // Two entries per renderer, display name then name: two renderers give [d0, n0,
                // d1, n1], logged next to the requested name.
                arr = new String[(this.renderers.size() * 2)];
                int i = 0;
                while (i < this.renderers.size()) {
                    rendererItem = (RendererItem) this.renderers.get(i);
                    arr[i*2]  = rendererItem.displayName;
                    arr[i*2+1] = rendererItem.name;
                    i++;
                }
            }
            bundle.putStringArray("vlc_device_names", arr);
            AppLogger.getInstance().logEventWithBundle("error_vlc_cc_find", bundle);
        }
        consumer.accept(contains);
    }

    /**
     * Added items are appended without a duplicate check; deleted items are removed and released;
     * other event types are ignored.
     */
    public void onRendererEvent(RendererDiscoverer.Event event) {
        final RendererItem deviceByEvent = event.getItem();

        synchronized (this.renderers) {
            switch (event.type) {
                case RendererDiscoverer.Event.ItemAdded:
                    this.renderers.add(deviceByEvent);
                    break;

                case RendererDiscoverer.Event.ItemDeleted:
                    this.renderers.remove(deviceByEvent);
                    deviceByEvent.release();
            }
        }
    }

    /**
     * Disabling posts its teardown after any start task already queued, so it stops the
     * discoverers that task created.
     */
    public void setEnabled(Boolean enabled) {
        if (enabled) {
            startDiscovery();
        } else synchronized(this) {
                if (!discovering) return;

                discovering = false;
                handler.post(() -> {
                    Iterator it = ChromecastConnector.this.discoverers.iterator();
                    while (it.hasNext()) {
                        RendererDiscoverer discoverer = (RendererDiscoverer) it.next();
                        discoverer.stop();
                        discoverer.release();
                    }
                    ChromecastConnector.this.discoverers.clear();
                    // Cleared so the next findRenderer waits for a new pool instead of awaiting
                    // this finished one.
                    ChromecastConnector.this.discoverExecutor = null;
                    synchronized (ChromecastConnector.this.renderers) {
                        it = ChromecastConnector.this.renderers.iterator();
                        while (it.hasNext()) {
                            ((RendererItem) it.next()).release();
                        }
                        ChromecastConnector.this.renderers.clear();
                    }
                });
            }
    }

    /**
     * Runs on the playback looper. Each discoverer gets its own pool thread, so all start in
     * parallel, and shutdown after the last submit lets the pool terminate when the tasks end,
     * which findRenderer's awaitTermination depends on.
     */
    public void discoverRenderers() {
        LibVLC libVLC = LibVlcManager.getInstance(this.context);
        RendererDiscoverer.Description[] list = RendererDiscoverer.list(libVLC);
        this.discoverExecutor = Executors.newFixedThreadPool(list.length);
        this.pendingDiscoverers.set(0);
        for (RendererDiscoverer.Description description : list) {
            // Incremented before the submit, so the count is already positive before the task can
            // decrement it.
            this.pendingDiscoverers.incrementAndGet();
            RendererDiscoverer rendererDiscoverer = new RendererDiscoverer(libVLC, description.name);
            this.discoverers.add(rendererDiscoverer);
            this.discoverExecutor.submit(new DiscovererStartTask(this, rendererDiscoverer));
        }
        this.discoverExecutor.shutdown();
    }

    /**
     * Tries start up to five times, sleeping 10 s after each failure, then sleeps 10 s more while
     * the discoverer keeps running. If start fails twice and then succeeds, the task lasts 10 + 10
     * + 10 = 30 s. An exception, including an interrupt, ends the task quietly.
     */
    public void startWithRetries(RendererDiscoverer rendererDiscoverer) {
        rendererDiscoverer.setEventListener(this.eventListener);

        int attemptsLeft = 5;
        try {
            while (true) {
                int startRetries = attemptsLeft - 1;
                // When attemptsLeft reaches 0, start is no longer tried and the loop goes on to
                // the final sleep.
                if (attemptsLeft > 0 && !rendererDiscoverer.start()) {
                    Thread.sleep(10000);
                    attemptsLeft = startRetries;
                    continue;
                }
                // give the discoverer time to find renderers
                Thread.sleep(10000);
                break;
            }
        } catch (Exception ex) {

        } finally {
            pendingDiscoverers.decrementAndGet();
        }
    }

}
