package ru.bellevio.android.iptv.common.images;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns a channel logo address into one that can be opened by URL: a plain file path becomes a
 * file: URI; an address that is not a URI is refused.
 */
public class ImageUrlResolver {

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
     * width is the size the caller shows the image at; logos are served at one size, so it does
     * not change the address.
     */
    public String resolve(String url, int width) throws URISyntaxException {
        URI uri = new URI(url.trim());
        if (uri.getScheme() == null) {
            return new File(uri.getPath()).toURI().toString();
        }
        return uri.toString();
    }
}
