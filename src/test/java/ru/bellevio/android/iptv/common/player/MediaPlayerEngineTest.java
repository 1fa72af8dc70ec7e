/*
 * Starts an http channel with hardware decoding on the playback service and checks that the
 * service picks MediaPlayerEngine. The test then follows the intent that the engine sends to
 * HttpServerService and checks that MediaPlayer is given a loopback proxy address with a
 * User-Agent header. It also checks that the proxy relays the body of a small socket server.
 * Finally, a MediaPlayer error must move the service to VLC and reach Playing again. setUp wires
 * the event and proxy listeners and starts the upstream server; tearDown undoes them, and closing
 * the socket ends the server thread.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.libvlc.VlcPlaybackController;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;
import ru.bellevio.android.iptv.common.player.mediaplayer.MediaPlayerEngine;
import ru.bellevio.android.iptv.common.service.http.HttpServerCallbacks;
import ru.bellevio.android.iptv.common.service.http.HttpServerListener;
import ru.bellevio.android.iptv.common.service.http.HttpServerService;

/** An http channel played by Android's MediaPlayer through the local proxy, with VLC as fallback. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerEngineTest {

    /**
     * Copy-on-write lists, because listeners append to them while the test thread polls them.
     */
    private final List<PlayerEvent> events = new CopyOnWriteArrayList<>();
    private final List<Uri> proxied = new CopyOnWriteArrayList<>();
    /**
     * Records the local address announced for each proxied source; the test reads the first one.
     */
    private final HttpServerListener proxyListener = intent -> proxied.add(intent.getData());
    private ServiceController<HttpServerService> proxy;
    private PlaybackService service;
    private ServerSocket upstream;

    @Before
    public void setUp() throws Exception {
        PlaybackManager.getInstance().setPlaylist(Playlist.newBuilder().setId(1).setName("Test").build());
        // The application's binding to the service is answered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Read only after idling, because the application's binding to the service is answered on
        // the main looper.
        service = PlaybackServiceHolder.getService();
        // the service's first choice of player runs on its looper; the test starts after it
        shadowOf(PlaybackService.getPlaybackLooper()).idle();
        service.keepAlive.set(true);
        service.getEventDispatcher().addListener(events::add);
        HttpServerCallbacks.register(proxyListener);
        // Port 0 lets the system choose a free port, and the socket is bound to loopback only,
        // with a backlog of 10.
        upstream = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // A live stream: the first answer carries the packets, the reconnections after it none.
        Thread server = new Thread(() -> {
            // The first accepted connection gets "ts-packets" and every later one gets an empty
            // body. Each request is read once, up to 4096 bytes, and the response carries
            // Connection: close. Any exception, including the one accept throws after
            // upstream.close(), ends the thread.
            for (String body = "ts-packets"; ; body = "") {
                try (Socket socket = upstream.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n" + body)
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if it is still blocked in accept.
        server.setDaemon(true);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        HttpServerCallbacks.unregister(proxyListener);
        upstream.close();
        service.prepareSource(null);
        // proxy is only built inside the test, so it is null if the test failed before that point.
        if (proxy != null) {
            proxy.destroy();
        }
    }

    @Test
    public void httpChannelPlaysThroughTheLocalProxyAndFallsBackToVlcOnError() throws Exception {
        AtomicReference<DataSource> source = new AtomicReference<>();
        AtomicReference<MediaPlayer> mediaPlayer = new AtomicReference<>();
        // Captures the data source MediaPlayer is given; MediaInfo(0, 0) is a duration of 0 and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            source.set(dataSource);
            return new ShadowMediaPlayer.MediaInfo(0, 0);
        });
        // Keeps the created player so that an error can be injected into it later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer.set(player));

        Uri uri = Uri.parse("http://127.0.0.1:" + upstream.getLocalPort() + "/live/one.ts");
        // Hardware decoding for an http address is what makes the service choose
        // MediaPlayerEngine, as the next assertion checks.
        service.startSource(new PlaybackItem(uri, VlcPlaybackTest.channel(uri, DecoderMode.HARDWARE, -1)), true, null);
        assertTrue(service.getPlayer() instanceof MediaPlayerEngine);

        // MediaPlayerEngine hands the http source to the proxy service.
        Intent started;
        // Skips other started services until the HttpServerService intent is found; if it never
        // appears, started becomes null and the loop throws.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!HttpServerService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(uri, started.getData());
        // Robolectric does not run started services on its own, so the test builds the service
        // from the captured intent and delivers one start command.
        proxy = Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);

        VlcPlaybackTest.await(() -> events.contains(PlayerEvent.Playing));
        Uri local = proxied.get(0);
        assertEquals("127.0.0.1", local.getHost());
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "TestAgent");
        // Equal data sources mean that MediaPlayer got both the local address and exactly this
        // header map.
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), local, headers), source.get());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Reading the local address through the proxy must return the upstream body unchanged.
        try (InputStream in = new URL(local.toString()).openStream()) {
            in.transferTo(body);
        }
        assertEquals("ts-packets", body.toString(StandardCharsets.ISO_8859_1.name()));

        // A player error hands the channel to VLC.
        events.clear();
        shadowOf(mediaPlayer.get()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        VlcPlaybackTest.await(() -> service.getPlayer() instanceof VlcPlaybackController
                && events.contains(PlayerEvent.Playing));
    }
}
