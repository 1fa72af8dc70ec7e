/*
 * Serves redirects for requests whose second path segment is a row id in the playlists provider.
 * It reads the row's url, keeps that url up to its last slash and appends the fourth path segment.
 * Any failure along the way results in a 404.
 */
package ru.bellevio.android.iptv.common.service.http;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppUtils;

/**
 * Redirects a request whose path holds an item id (and optionally a file name)
 * to the base url of the stored item; answers 404 if no target can be found.
 */
public class RedirectRequestHandler implements HttpRequestHandler {

    private static final String TAG = RedirectRequestHandler.class.getSimpleName();
    private final Context context;

    public RedirectRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
        //Map id to base url
        RequestLine requestLine = request.getRequestLine();
        String uri = requestLine.getUri();
        String target = null;

        Cursor cursor = null;
        try {
            String[] split = uri.split("/");
            if (split.length >= 3) {
                // A non-numeric id throws here and is caught below, so the handler answers 404.
                long id = Integer.parseInt(split[2]);
                cursor = this.context.getContentResolver().query(
                        ContentUris.withAppendedId(ProviderUris.getInstance().getPlaylistsUri(), id),
                        new String[] { "url" },
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    target = cursor.getString(0);

                    int pos = target.lastIndexOf('/');
                    // The check pos > 0 leaves a url whose only slash is at index 0, or that has
                    // no slash, unchanged.
                    if (pos > 0) {
                        target = target.substring(0, pos + 1);
                    }
                    if (split.length > 3) {
                        target += split[3];
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logException(TAG, "Can't get target uri for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (target == null) {
            AppUtils.logError(TAG, "Can't get target uri from request " + requestLine);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }

        response.setStatusCode(HttpStatus.SC_MOVED_PERMANENTLY);
        response.addHeader("Location", target);
    }

}
