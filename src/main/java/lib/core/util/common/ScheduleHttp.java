package lib.core.util.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * HTTP helpers for guide downloads.
 */
public final class ScheduleHttp {

    private static final int TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 5;

    private ScheduleHttp() {
    }

    /**
     * Opens (and for http, connects) the url. HttpURLConnection follows redirects only within one
     * protocol, so redirects between http and https are followed here.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        return open(url, 0);
    }

    private static URLConnection open(URL url, long ifModifiedSince) throws IOException {
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (!(connection instanceof HttpURLConnection)) {
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestProperty("Accept-Encoding", "identity");
            if (ifModifiedSince > 0) {
                http.setIfModifiedSince(ifModifiedSince);
            }
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (code < 300 || code > 308 || code == 304 || location == null) {
                return http;
            }
            http.disconnect();
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + url);
            }
            url = new URL(url, location);
        }
    }

    /**
     * Downloads the url into cacheFile unless the server says it is unchanged since lastModified.
     * Returns the Last-Modified time of what the file now holds.
     */
    public static long fetchIfModified(File cacheFile, URL url, long lastModified, CancelSignal signal)
            throws IOException {
        URLConnection connection = open(url, lastModified);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return lastModified;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
            }
            // Written beside the cache file and renamed, so a broken download keeps the old copy.
            File partial = new File(cacheFile.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (signal.isStopped()) {
                        throw new InterruptedIOException("Stopped");
                    }
                    out.write(buffer, 0, n);
                }
            }
            if (!partial.renameTo(cacheFile)) {
                throw new IOException("Cannot write " + cacheFile);
            }
            return connection.getLastModified();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Deletes a file or a folder with its contents; a missing file is no error. */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
