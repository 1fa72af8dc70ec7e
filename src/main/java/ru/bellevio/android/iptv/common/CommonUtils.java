/*
 * Static helpers that share no fields except the default shared preferences used for proxy
 * settings. They cover SQL placeholder building and batched IN updates through a ContentResolver,
 * stream address tests and rewriting through a local or UDP proxy, dialog and toast display,
 * logcat capture and sending, and small parsing and formatting tasks. updateInBatches relies on
 * buildPlaceholders and applyUdpProxy relies on buildLocalProxyUri; the other helpers stand alone.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.util.Predicate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.SelectionState;

public final class CommonUtils {

    /**
     * A count of 3 gives "?,?,?" and 0 gives an empty string; a negative count still gives one "?"
     * because the first mark is written before the loop.
     */
    public static String buildPlaceholders(int count) {
        if (count == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Only the plain http scheme can pass: https returns false, and so does an http address whose
     * last path segment ends in ".m3u8"; a missing last segment counts as a stream.
     */
    public static boolean isHttpStreamUri(Uri uri) {
        if (!"http".equals(uri.getScheme())) {
            return false;
        }

        String lastSegment = uri.getLastPathSegment();
        return lastSegment == null || !lastSegment.endsWith(".m3u8");
    }

    /**
     * Two nulls compare equal, a null first argument against a non-null second is unequal, and
     * otherwise the first argument's equals decides.
     */
    public static boolean areEqual(Object obj1, Object obj2) {
        if (obj1 == obj2)
            return true;
        if (obj1 == null)
            return false;
        return obj1.equals(obj2);
    }

    /**
     * Safely converts a bundle into an Intent.
     */
    public static Intent bundleToIntent(Bundle bundle) {
        Intent intent = new Intent();
        if (bundle == null) {
            return intent;
        }

        Uri data = bundle.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }
        intent.setAction(bundle.getString("_action"));
        // putExtras copies every key, so the two reserved keys are removed afterwards, leaving
        // only the caller's other entries as extras.
        intent.putExtras(bundle);
        intent.removeExtra("_uri");
        intent.removeExtra("_action");
        return intent;
    }

    /**
     * Re-encodes only when the parsed text has no '%': the multi-argument URI constructor quotes
     * illegal characters such as spaces, and toASCIIString escapes non-ASCII ones. Text that
     * already contains '%' is treated as encoded and returned as parsed, so nothing is encoded
     * twice.
     */
    public static URL toAsciiUrl(String url) throws MalformedURLException, URISyntaxException {
        URL result = new URL(url);
        if (result.toString().indexOf('%') < 0) {
            URI uri = new URI(result.getProtocol(), result.getUserInfo(), result.getHost(), result.getPort(), result.getPath(), result.getQuery(), result.getRef());
            result = new URL(uri.toASCIIString());
        }
        return result;
    }

    /**
     * Reads the "proxy_id" key written by saveProxySettings, returning 0 when nothing has been
     * saved.
     */
    public static long getProxyId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("proxy_id", 0);
    }

    public static long insertProxy(Context context, String name, String host, int port, int proxyType) {
        Uri uri = ProviderUris.getInstance().getProxiesUri();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("host", host);
        values.put("port", port);
        values.put("type", proxyType);

        ContentResolver resolver = context.getContentResolver();
        Uri idUri = resolver.insert(uri, values);
        // The new row id is parsed from the last path segment of the row URI the provider returns.
        return ContentUris.parseId(idUri);
    }

    public static boolean isAssetUri(String path) {
        return path != null && path.startsWith("file:///android_asset/");
    }

    public static boolean isNotEmpty(String text) {
        return !AppUtils.isEmpty(text);
    }

    /**
     * Only a URL whose single path segment is "get.php", whose username and password are non-empty
     * and whose type is exactly "m3u_plus" passes. Any parse failure returns false.
     */
    public static boolean isM3uPlusUrl(String url) {
        try {
            Uri baseUri = Uri.parse(url);
            if (baseUri.getPathSegments().size() != 1) return false;

            List<String> pathSegments = baseUri.getPathSegments();

            String path = pathSegments.get(0);
            if (!"get.php".equals(path)) return false;

            String value = baseUri.getQueryParameter("username");
            if (TextUtils.isEmpty(value)) return false;
            value = baseUri.getQueryParameter("password");
            if (TextUtils.isEmpty(value)) return false;
            value = baseUri.getQueryParameter("type");
            return "m3u_plus".equals(value);
        }
        catch (Exception x) {
            return false;
        }
    }

    public static void setFragmentHidden(@NonNull Fragment fragment, boolean hidden) {
        if (!fragment.isAdded()) {
            return;
        }

        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
            childFragment.isHidden();

            setFragmentHidden(childFragment, hidden);
        }
    }

    public static void openMarketPage(Context context, String appPackageName) {
        try {
            // Tries the store app's market scheme first and falls back to the web details page
            // only when no activity handles it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Null or empty text gives the default, and a leading '+' is cut before parsing: "+42" gives
     * 42, while "+" alone, "abc" or a value beyond int range gives the default.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        int sign = value.charAt(0);
        if (sign == '+') {
            value = value.substring(1);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String readLogcat() throws IOException {
        BufferedReader reader = null;
        try {
            // The "-d" flag makes logcat dump the current buffer and exit, so readLine eventually
            // hits end of stream and the loop ends.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String lineSep = System.getProperty("line.separator");

            String currentLine = "";
            while ((currentLine = reader.readLine()) != null) {
                log.append(currentLine).append(lineSep);
            }

            return log.toString();
        } finally {
            // Closing in finally releases the stream even when reading throws.
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static void sendLogReport(String log, Context context) {
        // Hands the text to any app that accepts a plain-text send intent, with a fixed recipient
        // and subject; startActivity throws ActivityNotFoundException when no app can take it.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "IPTV log report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, log);
        context.startActivity(emailIntent);
    }

    public static void saveProxySettings(Context context, long proxyId, String ipAddress, int port, int proxyType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // "proxy_id" is the key getProxyId reads; apply writes in the background, so a read right
        // after this already sees the new values in memory.
        prefs.edit()
                .putLong("proxy_id", proxyId)
                .putString("proxy_ip_address", ipAddress)
                .putInt("proxy_port", port)
                .putInt("proxy_type", proxyType)
                .apply();
    }

    /**
     * Sets brightness of the screen of the specified activity.
     * @param activity host activity.
     * @param value brightness 0.0 - 1.0
     */
    public static void setScreenBrightness(@NonNull Activity activity, float value) {
        // Any value below MIN_BRIGHTNESS is raised to it, negatives included, so the window's
        // "use preferred brightness" value cannot be set through this method.
        if (value < MIN_BRIGHTNESS) {
            value = MIN_BRIGHTNESS;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = value;
        window.setAttributes(params);
    }

    private static final float MIN_BRIGHTNESS = 0.01f;

    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialogFragment) {
        showDialogWithTag(fragmentManager, dialogFragment, true, null);
    }

    public static void showDialogWithTag(FragmentManager fragmentManager, DialogFragment dialogFragment, boolean addToBackStack, String tag) {
        // A null tag falls back to "dialog". A fragment already shown under that tag is removed in
        // the same transaction that show commits, so one tag holds at most one dialog; showDialog
        // always uses the default tag and the back stack.
        String dialogTag = tag == null ? "dialog" : tag;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Remove a previously shown fragment with the same tag.
        Fragment prev = fragmentManager.findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        dialogFragment.show(ft, dialogTag);
    }

    public static void showToast(Context context, @StringRes int resId, int duration) {
        // Only an Activity that is finishing suppresses the toast; any other context always shows
        // it.
        if (!(context instanceof Activity) || !((Activity)context).isFinishing())
            Toast.makeText(context, resId, duration).show();
    }

    /**
     * Folds the predicate over the selected cursor rows: true then false gives FULL then
     * PARTIALLY, all false gives EMPTY, and PARTIALLY never changes back. Positions the cursor
     * cannot move to are skipped, and an empty or fully skipped selection gives EMPTY. The cursor
     * is left on the last row it reached.
     */
    public static SelectionState computeFillState(Cursor cursor, List<Integer> selection,
                                           Predicate<Cursor> predicate) {
        SelectionState result = null;
        for (int pos : selection) {
            if (!cursor.moveToPosition(pos))
                continue;

            if (predicate.test(cursor)) {
                if (result == null)
                    result = SelectionState.FULL;
                else if (result == SelectionState.EMPTY)
                    result = SelectionState.PARTIALLY;
            } else {
                if (result == null)
                    result = SelectionState.EMPTY;
                else if (result == SelectionState.FULL)
                    result = SelectionState.PARTIALLY;
            }
        }

        return result != null ? result : SelectionState.EMPTY;
    }

    public static String formatPercent(int percent) {
        // 50 becomes 0.5 and formats as "50%" in the default locale's style; 150 becomes "150%".
        float fPercent = percent / 100F;
        return NumberFormat.getPercentInstance().format(fPercent);
    }

    public static Uri buildLocalProxyUri(Uri uri, int localPort) {
        StringBuilder proxiedUri = new StringBuilder();
        proxiedUri.append("http://");

        String userInfo = uri.getUserInfo();
        if (userInfo != null)
            proxiedUri.append(userInfo).append('@');

        proxiedUri.append("127.0.0.1")
                .append(':')
                .append(localPort);

        Uri.Builder builder = Uri.parse(proxiedUri.toString()).buildUpon();
        String path;
        String scheme = uri.getScheme();
        if ("udp".equals(scheme) || "rtp".equals(scheme)) {
            builder.appendPath("udp");
            int port = uri.getPort();
            // A udp or rtp address without a port is given 1234.
            if (port == -1)
                port = 1234;
            path = uri.getHost() + ':' + port;
        } else {
            builder.appendPath("http");
            // Strip the scheme and the user info, which is already part of the authority.
            path = uri.toString().substring(7);
            if (userInfo != null && userInfo.length() < path.length()) {
                // For user info "u:p" the first 3 + 1 characters, "u:p@", are cut, leaving the
                // host and path.
                int proxiedPathStart = userInfo.length() + 1;
                path = path.substring(proxiedPathStart);
            }
        }
        // appendEncodedPath keeps the host:port or host/path text exactly as built, with no
        // further escaping.
        builder.appendEncodedPath(path);
        return builder.build();
    }

    /**
     * The address to play uri from: with "use proxy" on and a proxy chosen, a udp or rtp address
     * goes through that UDP proxy, in the path form of buildLocalProxyUri.
     */
    public static Uri applyUdpProxy(Context context, Uri uri) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        String scheme = uri.getScheme();
        // Other schemes, proxy use turned off, or an empty proxy address all leave the URI
        // unchanged.
        if (!("udp".equals(scheme) || "rtp".equals(scheme)) || !prefs.isProxyUse()
                || TextUtils.isEmpty(prefs.getProxyIpAddress())) {
            return uri;
        }
        // The path built for the loopback address is kept, and only the authority is swapped for
        // the proxy's address and port; this also drops any user info from the authority.
        return buildLocalProxyUri(uri, prefs.getProxyPort()).buildUpon()
                .encodedAuthority(prefs.getProxyIpAddress() + ':' + prefs.getProxyPort()).build();
    }

    public static String requestToString(HttpRequest request) {
        // Request line, a space, then the headers in Arrays.toString brackets, giving one line for
        // logging.
        return request.getRequestLine().toString() + ' ' + Arrays.toString(request.getAllHeaders());
    }

    public static String responseToString(HttpResponse response) {
        return response.getStatusLine().toString() + ' ' + Arrays.toString(response.getAllHeaders());
    }

    /**
     * Updates rows whose id is in ids and returns the total count the provider reports. With 2500
     * ids and 3 values the batch size is 990 − 3 = 987, giving calls of 987, 987 and 526 ids. An
     * empty array makes no call and returns 0.
     */
    public static int updateInBatches(ContentResolver resolver, Uri contentUri, ContentValues values, String idField, long[] ids) {
        int updated = 0;
        int offset = 0;
        while (offset < ids.length) {
            // Each column in values also takes a bound variable, so it is subtracted from the
            // per-statement limit.
            int maxVariables = MAX_SQLITE_VARIABLES - values.size();
            int batchSize = Math.min(ids.length - offset, maxVariables);
            String[] inBatch = new String[batchSize];
            for (int i = 0; i < inBatch.length; i++) {
                inBatch[i] = String.valueOf(ids[offset + i]);
            }

            String where = idField + " IN (" +
                    buildPlaceholders(batchSize) + ")";

            updated += resolver.update(contentUri, values, where, inBatch);

            offset += batchSize;
        }
        return updated;
    }

    // Upper bound of bound arguments per update statement
    private static final int MAX_SQLITE_VARIABLES = 990;
}
