/*
 * Runs HttpServerService under Robolectric against a fake upstream HTTP server on a loopback
 * socket, then fetches through the local address that the service reports. A listener registered
 * with HttpServerCallbacks collects the result intents, and startProxy starts the service and
 * waits for the first one. serve plays back canned raw responses on a background thread, one for
 * each accepted connection, and records each request head so tests can check what the proxy
 * forwarded. tearDown unregisters the listener, closes the upstream socket and destroys the
 * service.
 */
package ru.bellevio.android.iptv.common.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HttpServerServiceTest {

    /**
     * A copy-on-write list, as the listener may be called on a thread other than the test's.
     */
    private final List<Intent> results = new CopyOnWriteArrayList<>();
    private final HttpServerListener listener = results::add;
    private ServiceController<HttpServerService> service;
    private ServerSocket upstream;

    @Before
    public void setUp() throws IOException {
        HttpServerCallbacks.register(listener);
        // Port 0 lets the system pick a free port, bound to loopback with a backlog of 10, and
        // tests read the port back with getLocalPort.
        upstream = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws IOException {
        HttpServerCallbacks.unregister(listener);
        upstream.close();
        if (service != null) {
            service.destroy();
        }
    }

    /** Answers each connection in turn with the next of the given raw responses, then closes it. */
    private List<String> serve(String... responses) {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Any IOException, for example accept failing once upstream is closed, ends the thread
        // quietly with the remaining responses unsent.
        Thread thread = new Thread(() -> {
            for (String response : responses) {
                try (Socket socket = upstream.accept()) {
                    requests.add(readHead(socket.getInputStream()));
                    OutputStream out = socket.getOutputStream();
                    // ISO-8859-1 maps each character to exactly one byte, so the raw response goes
                    // out unchanged.
                    out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // As a daemon, a thread still waiting in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return requests;
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time up to the blank line that ends the headers, or to the end of
        // the stream, and leaves any body unread.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            head.append((char) c);
        }
        return head.toString();
    }

    private Uri startProxy(String source) throws InterruptedException {
        Intent intent = new Intent().setData(Uri.parse(source));
        // Starts the service with the source URI as the intent's data, using flags 0 and start id
        // 1.
        service = Robolectric.buildService(HttpServerService.class, intent).create().startCommand(0, 1);
        // Polls for up to about five seconds (500 × 10 ms), draining the main looper each time so
        // posted callbacks are delivered.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result must arrive, and its data is the address players should open.
        assertEquals(1, results.size());
        return results.get(0).getData();
    }

    /**
     * Sends a known User-Agent, so the test can see it forwarded upstream. For statuses of 400 and
     * above it returns null without reading a body; otherwise it returns the body as ISO-8859-1
     * text.
     */
    private static String fetch(Uri uri, int expectedStatus) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", "TestPlayer");
        assertEquals(expectedStatus, connection.getResponseCode());
        if (expectedStatus >= 400) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.ISO_8859_1.name());
    }

    @Test
    public void liveStreamResumesAfterUpstreamDrops() throws Exception {
        String live = "HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n";
        // Only the first two responses carry body bytes, and the other five send headers alone.
        // With Connection: close and no length, each body ends when the socket closes.
        List<String> requests = serve(live + "first-part;", live + "second-part", live, live, live, live, live);
        int port = upstream.getLocalPort();

        Uri local = startProxy("http://127.0.0.1:" + port + "/live/channel.ts?token=1");
        assertEquals("127.0.0.1", local.getHost());
        // The local address is on loopback, under a path beginning with /http/.
        assertTrue(local.getPath().startsWith("/http/"));

        // The client receives both upstream bodies as one continuous body.
        assertEquals("first-part;second-part", fetch(local, 200));
        assertTrue(requests.get(0).startsWith("GET /live/channel.ts?token=1 HTTP/1.1"));
        assertTrue(requests.get(0).contains("User-Agent: TestPlayer"));
        // The same request is sent again after the drop.
        assertTrue(requests.get(1).startsWith("GET /live/channel.ts?token=1 HTTP/1.1"));
    }

    @Test
    public void redirectIsFollowedAndUnreachableUpstreamGivesBadGateway() throws Exception {
        int port = upstream.getLocalPort();
        // A 302 pointing to /moved.ts, then the target with a 5-byte body.
        serve("HTTP/1.1 302 Found\r\nLocation: /moved.ts\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nmovie");

        Uri local = startProxy("http://127.0.0.1:" + port + "/start.ts");
        assertEquals("movie", fetch(local, 200));

        // Once the upstream socket is closed, connections to its port fail, and the proxy answers
        // with 502.
        upstream.close();
        assertEquals(null, fetch(local, 502));
    }

    @Test
    public void httpsSourceIsHandedBackUnchanged() throws Exception {
        Uri local = startProxy("https://example.org/stream.m3u8");
        assertNotNull(local);
        assertEquals("https://example.org/stream.m3u8", local.toString());
    }
}
