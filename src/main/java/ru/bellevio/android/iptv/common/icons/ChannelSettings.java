/*
 * Puts a logo on an ImageView, straight from the memory cache or, after a placeholder, once one of
 * two worker threads has read the bytes, decoded a downscaled bitmap and cached it. The result is
 * posted to the main thread and only set on a view still tagged with that logo. One shared
 * instance holds the cache, which clearCache empties.
 */
package ru.bellevio.android.iptv.common.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads channel logos (http(s), content, file and resource URIs) into image views, off the main
 * thread, keeping decoded logos in a memory cache.
 */
public class ChannelSettings {

    private static final String TAG = "ChannelSettings";
    /**
     * Decoded sides stay under twice this: a 1000x600 logo gets inSampleSize 2 and decodes to
     * 500x300.
     */
    private static final int MAX_SIZE = 256;
    private static ChannelSettings instance;

    private final Context context;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The limit is 8 MiB of bitmap bytes, since sizeOf returns getByteCount; a 500x300 ARGB_8888
     * bitmap counts 600,000 bytes.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ChannelSettings(Context context) {
        // The application context is kept because the shared instance outlives any activity;
        // contexts passed to later getInstance calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized ChannelSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelSettings(context);
        }
        return instance;
    }

    /**
     * Forgets decoded logos, so changed logos are read again.
     */
    public static synchronized void clearCache() {
        if (instance != null) {
            instance.cache.evictAll();
        }
    }

    public void loadLogo(ImageView view, String logo, Drawable placeholder) {
        // The tag ties the view to the logo it waits for; a recycled view drops older results.
        view.setTag(logo);
        // Empty or null logos skip the cache and keep the placeholder.
        Bitmap cached = TextUtils.isEmpty(logo) ? null : cache.get(logo);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(placeholder);
        if (TextUtils.isEmpty(logo)) {
            return;
        }
        executor.execute(() -> {
            // A null bitmap, from a read or decode failure, leaves the placeholder and caches
            // nothing, so the next loadLogo for it tries again.
            Bitmap bitmap = decode(logo);
            if (bitmap != null) {
                // Cached before posting, so other views asking for this logo get it from memory
                // even if this view was reused.
                cache.put(logo, bitmap);
                handler.post(() -> {
                    if (logo.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap decode(String logo) {
        try {
            byte[] data = read(logo);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels; for bytes
            // BitmapFactory cannot read they are -1, sample stays 1 and the second decode returns
            // null.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= MAX_SIZE || options.outHeight / (sample * 2) >= MAX_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't load logo " + logo + ": " + e);
            return null;
        }
    }

    private byte[] read(String logo) throws IOException {
        Uri uri = Uri.parse(logo);
        String scheme = uri.getScheme();
        InputStream in;
        // A string with no scheme is taken as a plain file path; any other scheme goes to the
        // content resolver.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(logo).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            in = connection.getInputStream();
        } else if (scheme == null) {
            in = context.getContentResolver().openInputStream(Uri.fromFile(new java.io.File(logo)));
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        // ContentResolver.openInputStream may return null; turning that into an IOException sends
        // it down decode's log-and-return-null path.
        if (in == null) {
            throw new IOException("No stream");
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
