package ru.bellevio.android.iptv.common.images;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import ru.bellevio.android.iptv.common.CommonUtils;

/**
 * Turns a channel logo as a playlist gives it into a URL that URL connections, the player and
 * cast receivers can open: local paths become file:// URIs, other URLs are percent-encoded.
 */
public final class ImageUrlResolver {

    private static ImageUrlResolver instance;

    private ImageUrlResolver() {
    }

    public static synchronized ImageUrlResolver getInstance(Context context) {
        if (instance == null) {
            instance = new ImageUrlResolver();
        }
        return instance;
    }

    /**
     * @param size wanted size in pixels, 0 for any; a playlist logo has a single size, so every
     *             size resolves to the same image.
     */
    public String resolve(String url, int size) throws URISyntaxException {
        String trimmed = url.trim();
        if (trimmed.startsWith("/")) {
            return Uri.fromFile(new File(trimmed)).toString();
        }
        try {
            return CommonUtils.toAsciiUrl(trimmed).toString();
        } catch (MalformedURLException e) {
            // content: and other schemes without a URL handler are only checked for syntax.
            return new URI(trimmed).toString();
        }
    }
}
