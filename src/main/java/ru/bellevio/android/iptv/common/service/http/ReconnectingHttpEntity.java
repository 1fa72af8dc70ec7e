/*
 * Serves a response body that may span several HTTP exchanges: it starts from an already open
 * stream and keeps the host, request and context so the same request can be sent again on a new
 * socket. writeTo copies the current stream to the output. When the length is unknown and
 * reconnecting is allowed, it closes the exchange, calls connect() and appends the next response's
 * bytes to the same output. It stops once the length is known, the retry budget runs out or no new
 * stream is obtained. The connection and stream fields are shared by connect, closeResources and
 * the content accessors, and a null stream means the body is used up.
 */
package ru.bellevio.android.iptv.common.service.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.http.HttpConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.util.AppUtils;

public class ReconnectingHttpEntity extends AbstractHttpEntity {

    private static final String TAG = ReconnectingHttpEntity.class.getSimpleName();

    /**
     * These three are kept so that connect() can send the identical request again on a fresh
     * socket.
     */
    private final HttpHost host;
    private final HttpRequest request;
    private final HttpContext context;

    /**
     * connect() replaces these and closeResources() nulls them. A null stream makes getContent
     * throw, makes isStreaming false and ends the loop in writeTo.
     */
    private HttpConnection connection;
    private InputStream stream;

    /**
     * A negative value means the length is unknown, and only then does writeTo go back for another
     * response.
     */
    private long contentLength;

    private final boolean reconnect;

    public ReconnectingHttpEntity(HttpHost host,
                                  HttpRequest request,
                                  HttpContext context,
                                  HttpConnection connection,
                                  InputStream stream,
                                  long contentLength,
                                  boolean reconnect) {
        this.host = host;
        this.request = request;
        this.context = context;
        this.connection = connection;
        this.stream = stream;
        this.contentLength = contentLength;
        this.reconnect = reconnect;
    }

    /**
     * Close errors are ignored because only the release matters. Nulling the fields makes a second
     * call do nothing, which writeTo relies on because it calls this both inside its loop and in
     * its finally block.
     */
    private void closeResources() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
            }
            stream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ex) {
            }
            connection = null;
        }
    }

    /**
     * The connection field is set before the request runs, so closeResources can still release the
     * socket if execute throws. If the response has no entity, the stream stays null (writeTo has
     * already cleared it), and writeTo's loop ends.
     */
    private void connect() throws IOException, HttpException {
        DefaultHttpClientConnection connection = new DefaultHttpClientConnection();

        connection.bind(new Socket(host.getHostName(), host.getPort()),
                new BasicHttpParams());
        this.connection = connection;
        HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor();
        AppUtils.logDebug(TAG, "Executing request: " + CommonUtils.requestToString(request));
        HttpResponse response = httpRequestExecutor.execute(request, connection, context);
        AppUtils.logDebug(TAG, "Got response: " + CommonUtils.responseToString(response));
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            this.stream = entity.getContent();
            this.contentLength = entity.getContentLength();
        }
    }

    @Override
    public void consumeContent()  {
        closeResources();
    }

    @Override
    public InputStream getContent() {
        if (stream == null) {
            throw new IllegalStateException("Stream already consumed");
        }
        return stream;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return stream != null;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if(outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // This is a budget of empty passes in a row. A pass that copies at least one byte resets
        // it to 5, and a pass that copies nothing takes one away, so five reconnects in a row that
        // deliver no data end the copy.
        int retryCount = 5;
        try {
            while (stream != null) {
                AppUtils.logDebug(TAG, "Writing started");
                final InputStream input = stream;
                final long length = contentLength;
                final byte[] buffer = new byte[2048];
                long totalBytesWritten = 0;
                if (length < 0) {
                    // Unknown length: copy until the end of the stream
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        totalBytesWritten += read;
                        outstream.write(buffer, 0, read);
                    }
                } else {
                    // Each read asks for at most the bytes still due. For a length of 5000, the
                    // reads are 2048, 2048 and 904. An early end of stream just ends this pass.
                    while (totalBytesWritten < length) {
                        final int read = input.read(buffer, 0,
                                (int) Math.min(2048L, length - totalBytesWritten));
                        if (read == -1) {
                            break;
                        }
                        outstream.write(buffer, 0, read);
                        totalBytesWritten += read;
                    }
                }
                if (totalBytesWritten > 0) {
                    retryCount = 5;
                } else {
                    retryCount--;
                }

                AppUtils.logDebug(TAG, "Writing finished" +
                        " with total = " + totalBytesWritten +
                        " attempts = " + retryCount);

                closeResources();

                // A known-length body is copied in one pass. Only an unknown-length body with
                // reconnect set and retries left gets another pass.
                if (contentLength >= 0 || retryCount <= 0 || !reconnect) {
                    break;
                }
                try {
                    AppUtils.logDebug(TAG, "Reconnecting...");
                    connect();
                    AppUtils.logDebug(TAG, "Successfully reconnected");
                } catch(Exception e) {
                    AppUtils.logWarning(TAG, "Can't reconnect", e);
                }
            }
        } finally {
            closeResources();
        }
    }

}
