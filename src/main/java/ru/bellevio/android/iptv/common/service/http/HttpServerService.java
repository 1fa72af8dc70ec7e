/*
 * onStartCommand takes the source and params from each start intent and, on a single background
 * thread, turns the source into either itself or a local proxy URI; the answer is then posted to
 * HttpServerCallbacks on the main thread. The loopback HttpServer is created on the first source
 * that needs relaying and kept until onDestroy, and ProxyHandler serves its /http/ paths with a
 * fresh upstream socket for each request. The server reference, the credentials map and the
 * activeStreams counter are shared across threads. CountedEntity raises and lowers that counter
 * around each response body, and the idle stop is armed again whenever the counter returns to zero
 * or a start has been answered.
 */
package ru.bellevio.android.iptv.common.service.http;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.util.AppUtils;

/**
 * Local HTTP proxy for android.media.MediaPlayer, listening on 127.0.0.1 only. Each start intent
 * names an http source (data) and carries "startParams"; the listeners in HttpServerCallbacks then
 * get the local URI to play it from (CommonUtils.buildLocalProxyUri). The proxy copies the
 * upstream response and, for a live stream, resumes it after the upstream connection drops.
 * Sources it can't or needn't relay (https, its own URIs) are handed back unchanged. The service stops
 * itself once nothing has streamed through it for a minute.
 */
public class HttpServerService extends Service {

    private static final String TAG = HttpServerService.class.getSimpleName();
    private static final String EXTRA_START_PARAMS = "startParams";
    private static final String LOOPBACK = "127.0.0.1";
    /**
     * Counted from whichever comes later: the last start answer or the end of the last stream,
     * since each of them posts the stop again.
     */
    private static final long IDLE_STOP_MILLIS = 60000;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    /**
     * Used both for the local server's client sockets and for each upstream socket, so a stalled
     * read fails after 30 seconds.
     */
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * redirects runs 0..4 while following, so five redirects are followed and a sixth redirect
     * response is relayed to the client as it is.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Run on every upstream request; it fills in Host from the target host set in the context,
     * which is why the client's own Host header is not copied.
     */
    private static final HttpProcessor upstreamProcessor = new ImmutableHttpProcessor(
            new RequestContent(), new RequestTargetHost(), new RequestConnControl(), new RequestUserAgent());

    /**
     * A single thread answers starts in the order they arrive and keeps startServer from running
     * twice at once.
     */
    private final ExecutorService starter = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of response bodies being written right now; stopIfIdle stops only at zero.
     */
    private final AtomicInteger activeStreams = new AtomicInteger();
    /** User info of the sources started so far, by upstream host and port; MediaPlayer sends none. */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    /**
     * One Runnable instance, so removeCallbacks can cancel exactly the stop that was posted.
     */
    private final Runnable idleStop = this::stopIfIdle;
    /**
     * Written on the starter thread and read on the main thread in onDestroy.
     */
    private volatile HttpServer server;
    /**
     * Set in onStartCommand and read in stopIfIdle, both on the main thread.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Each start cancels a pending idle stop; the timer is armed again only once this start's
        // answer has been posted.
        mainHandler.removeCallbacks(idleStop);
        final Uri source = intent != null ? intent.getData() : null;
        final Parcelable params = intent != null ? intent.getParcelableExtra(EXTRA_START_PARAMS) : null;
        // The server socket is opened off the main thread; the answer goes back on it.
        starter.execute(() -> {
            // A new Intent for each start; its data stays unset when the source is null or the
            // server fails to start.
            Intent result = new Intent();
            if (params != null) {
                result.putExtra(EXTRA_START_PARAMS, params);
            }
            try {
                result.setData(localUri(source));
            } catch (IOException e) {
                AppLogger.getInstance().logError(TAG, "Can't start the local server", e);
            }
            // Listeners run on the main thread, and the idle minute starts only after they have
            // been told, giving the player time to connect.
            mainHandler.post(() -> {
                HttpServerCallbacks.notifyListeners(result);
                scheduleIdleStop();
            });
        });
        // The system does not restart the service by itself after its process is killed; a new
        // start intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(idleStop);
        starter.shutdownNow();
        HttpServer s = server;
        if (s != null) {
            // The server gets one second to finish its open connections before it is shut down.
            s.shutdown(1, TimeUnit.SECONDS);
            server = null;
        }
        super.onDestroy();
    }

    private Uri localUri(Uri source) throws IOException {
        if (source == null) {
            return null;
        }
        // A URI of this server is already local; relaying it again would proxy the proxy.
        HttpServer s = server;
        if (!"http".equals(source.getScheme()) || s != null && LOOPBACK.equals(source.getHost())
                && source.getPort() == s.getLocalPort()) {
            return source;
        }
        // Stored by host and port so ProxyHandler can add Basic authorization; a later source for
        // the same host and port replaces the stored value.
        if (source.getUserInfo() != null) {
            credentials.put(authority(source.getHost(), source.getPort()), source.getUserInfo());
        }
        return CommonUtils.buildLocalProxyUri(source, startServer());
    }

    private int startServer() throws IOException {
        // Only the starter thread calls this, so the null check followed by assignment needs no
        // lock.
        if (server == null) {
            HttpServer s = ServerBootstrap.bootstrap()
                    .setLocalAddress(InetAddress.getByName(LOOPBACK))
                    .setListenerPort(0)
                    .setSocketConfig(SocketConfig.custom().setSoTimeout(READ_TIMEOUT_MILLIS).build())
                    .registerHandler("/http/*", new ProxyHandler())
                    .registerHandler("/playlist/*", new RedirectRequestHandler(this))
                    .setExceptionLogger(e -> {
                        // MediaPlayer drops connections when it seeks or stops.
                        if (!(e instanceof ConnectionClosedException || e instanceof SocketException)) {
                            AppUtils.logDebug(TAG, "Server error: " + e);
                        }
                    })
                    .create();
            // server is assigned only after start succeeds, so a failed start leaves it null and
            // the next source tries again.
            s.start();
            server = s;
        }
        return server.getLocalPort();
    }

    private void scheduleIdleStop() {
        // Any pending stop is replaced, so the minute always counts from the latest call.
        mainHandler.removeCallbacks(idleStop);
        mainHandler.postDelayed(idleStop, IDLE_STOP_MILLIS);
    }

    private void stopIfIdle() {
        // stopSelf(id) is ignored when a newer start came in meanwhile.
        if (activeStreams.get() == 0) {
            stopSelf(lastStartId);
        }
    }

    private static String authority(String host, int port) {
        return host + ':' + (port == -1 ? 80 : port);
    }

    /**
     * Serves "/http/host[:port]/path?query" from http://host[:port]/path?query, following
     * redirects and forwarding the client's end-to-end headers.
     */
    private class ProxyHandler implements HttpRequestHandler {

        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext context)
                throws HttpException, IOException {
            String target = request.getRequestLine().getUri().substring("/http/".length());
            int slash = target.indexOf('/');
            URI upstream = URI.create("http://" + (slash < 0 ? target + "/" : target));
            String method = request.getRequestLine().getMethod();

            // Each pass sends one request: a redirect that is followed loops with the new URI and
            // a new connection, and any other outcome returns.
            for (int redirects = 0; ; redirects++) {
                HttpHost host = new HttpHost(upstream.getHost(), upstream.getPort() == -1 ? 80 : upstream.getPort());
                // The request line carries only the raw path and query, kept encoded as received.
                BasicHttpRequest upstreamRequest = new BasicHttpRequest(method, upstream.getRawPath()
                        + (upstream.getRawQuery() != null ? "?" + upstream.getRawQuery() : ""), HttpVersion.HTTP_1_1);
                for (Header header : request.getAllHeaders()) {
                    if (!isHopByHop(header.getName())) {
                        upstreamRequest.addHeader(header);
                    }
                }
                // Credentials are looked up by the current host, so after a redirect the user info
                // stored for that host applies, and they are added only when the client sent no
                // Authorization header.
                String userInfo = credentials.get(authority(host.getHostName(), host.getPort()));
                if (userInfo != null && !upstreamRequest.containsHeader("Authorization")) {
                    upstreamRequest.addHeader("Authorization", "Basic " + Base64.encodeToString(
                            userInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }

                // Closed here on the failure, redirect and no-body paths; when there is a body the
                // open connection goes to ReconnectingHttpEntity.
                DefaultBHttpClientConnection connection = new DefaultBHttpClientConnection(8192);
                HttpCoreContext upstreamContext = HttpCoreContext.create();
                upstreamContext.setTargetHost(host);
                HttpResponse upstreamResponse;
                try {
                    // A new socket for each request; upstream connections are neither pooled nor
                    // reused.
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(host.getHostName(), host.getPort()), CONNECT_TIMEOUT_MILLIS);
                    socket.setSoTimeout(READ_TIMEOUT_MILLIS);
                    connection.bind(socket);
                    HttpRequestExecutor executor = new HttpRequestExecutor();
                    // preProcess runs upstreamProcessor, which reads the target host from
                    // upstreamContext to write the Host header.
                    executor.preProcess(upstreamRequest, upstreamProcessor, upstreamContext);
                    upstreamResponse = executor.execute(upstreamRequest, connection, upstreamContext);
                } catch (IOException e) {
                    // The player gets an answer it reports as an error instead of a dropped connection.
                    AppUtils.logDebug(TAG, "Upstream failed: " + host + " " + e);
                    connection.close();
                    response.setStatusCode(HttpStatus.SC_BAD_GATEWAY);
                    return;
                }

                int status = upstreamResponse.getStatusLine().getStatusCode();
                Header location = upstreamResponse.getFirstHeader("Location");
                // Codes 301 to 308 other than 304 count as redirects when a Location header is
                // present: a 302 with Location is followed, while a 304 or a redirect without
                // Location is relayed.
                if (status >= 301 && status <= 308 && status != 304 && location != null
                        && redirects < MAX_REDIRECTS) {
                    URI next = upstream.resolve(location.getValue().trim());
                    // A target that isn't http is not followed; the redirect response itself is
                    // relayed.
                    if ("http".equalsIgnoreCase(next.getScheme())) {
                        connection.close();
                        upstream = next;
                        continue;
                    }
                }

                // The status line is copied as received, including its protocol version and reason
                // phrase.
                response.setStatusLine(upstreamResponse.getStatusLine());
                for (Header header : upstreamResponse.getAllHeaders()) {
                    // Type and length are set again from the entity below.
                    if (!isHopByHop(header.getName()) && !header.getName().equalsIgnoreCase("Content-Type")) {
                        response.addHeader(header);
                    }
                }
                HttpEntity entity = upstreamResponse.getEntity();
                // The executor reads no body for HEAD or for 204 and 304 answers, so those send
                // status and headers only.
                if (entity == null) {
                    connection.close();
                    return;
                }
                // The relay gets the host, request and context needed to send the same request
                // again, plus the open connection and the body stream; the length is -1 when
                // upstream sent none.
                ReconnectingHttpEntity relay = new ReconnectingHttpEntity(host, upstreamRequest,
                        upstreamContext, connection, entity.getContent(), entity.getContentLength(), true);
                relay.setContentType(entity.getContentType());
                // Wrapped so that activeStreams covers the whole time the body is being written to
                // the client.
                response.setEntity(new CountedEntity(relay));
                return;
            }
        }

        /**
         * Matched without regard to case and dropped in both directions, so Content-Length and
         * Transfer-Encoding come from the relayed entity instead.
         */
        private boolean isHopByHop(String name) {
            switch (name.toLowerCase(Locale.ROOT)) {
                case "host":
                case "content-length":
                case "connection":
                case "keep-alive":
                case "proxy-connection":
                case "proxy-authorization":
                case "te":
                case "trailer":
                case "transfer-encoding":
                case "upgrade":
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Keeps the service up while a response streams. */
    private class CountedEntity extends HttpEntityWrapper {

        CountedEntity(HttpEntity entity) {
            super(entity);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // Counted before writing starts, and the pending stop is removed from this server
            // thread; Handler allows that from any thread.
            activeStreams.incrementAndGet();
            mainHandler.removeCallbacks(idleStop);
            try {
                super.writeTo(out);
            } finally {
                // Only the last stream to finish re-arms the stop, posted to the main thread where
                // the timer lives; the count also drops when the write fails because the client
                // went away.
                if (activeStreams.decrementAndGet() == 0) {
                    mainHandler.post(HttpServerService.this::scheduleIdleStop);
                }
            }
        }
    }
}
