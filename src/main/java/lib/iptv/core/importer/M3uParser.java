/*
 * Scans the playlist one line at a time, keeping per-entry state (the EXTINF attributes and title,
 * the EXTGRP group and the EXTVLCOPT user agent) until a line without a leading # closes the entry
 * as a ChannelItem. Items go to the callback in batches of BATCH_SIZE, and the last short batch is
 * sent at the end. EPG URLs from every #EXTM3U line are collected without duplicates, in the order
 * first seen. The cancel signal is checked before each line and once more before the final batch,
 * so a stopped import delivers no further batch and no finishImport.
 */
package lib.iptv.core.importer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lib.core.util.common.CancelSignal;
import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;

/**
 * Reads an M3U/M3U8 playlist line by line and hands its channels to an ImportCallback: connect,
 * insertChannels per batch, then finishImport with the EPG URLs of the header. A playlist without
 * the #EXTM3U header is read the same way, and a URL line without #EXTINF is named by its URL.
 */
public class M3uParser {

    /**
     * Example: 250 entries go out as batches of 100, 100 and 50.
     */
    static final int BATCH_SIZE = 100;

    private final ImportEvents.ImportCallback callback;
    private final CancelSignal cancelSignal;

    public M3uParser(ImportEvents.ImportCallback callback, CancelSignal cancelSignal) {
        this.callback = callback;
        this.cancelSignal = cancelSignal;
    }

    /**
     * Returns false when the cancel signal stopped the import; finishImport is then not called.
     */
    public boolean parse(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        // Keeps insertion order and drops duplicates, so a URL named by both url-tvg and x-tvg-url
        // is passed on once.
        Set<String> tvgUrls = new LinkedHashSet<>();
        List<ChannelItem> batch = new ArrayList<>();
        // Collected from the lines before a URL line and dropped after it.
        Map<String, String> attributes = new HashMap<>();
        String name = null;
        String group = null;
        String vlcUserAgent = null;
        // Counts URL lines, giving each item its 1-based position for use when tvg-chno is missing
        // or not above 0.
        int count = 0;

        // connect is called before the first line is read, even for an empty playlist.
        callback.connect();
        String line;
        while ((line = reader.readLine()) != null) {
            if (cancelSignal.isStopped())
                return false;
            // Byte order marks are removed anywhere in the line, not only at the start of the
            // file, before trimming.
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty())
                continue;

            // Directive prefixes match without regard to case, so "#extinf:" works too.
            if (startsWith(line, "#EXTM3U")) {
                Map<String, String> header = new HashMap<>();
                parseAttributes(line, "#EXTM3U".length(), header);
                addUrls(tvgUrls, header.get("url-tvg"));
                addUrls(tvgUrls, header.get("x-tvg-url"));
            } else if (startsWith(line, "#EXTINF:")) {
                // A new #EXTINF replaces the attributes of an earlier one that had no URL line
                // after it.
                attributes.clear();
                name = parseExtinf(line, attributes);
            } else if (startsWith(line, "#EXTGRP:")) {
                group = line.substring("#EXTGRP:".length()).trim();
            } else if (startsWith(line, "#EXTVLCOPT:")) {
                String option = line.substring("#EXTVLCOPT:".length()).trim();
                if (startsWith(option, "http-user-agent="))
                    vlcUserAgent = option.substring("http-user-agent=".length()).trim();
            } else if (!line.startsWith("#")) {
                // Any non-empty line not starting with # is taken as the stream URL; other # lines
                // are skipped and leave the pending state in place.
                batch.add(createItem(line, name, attributes, group, vlcUserAgent, ++count));
                // The pending state is reset so that nothing carries over into the next entry.
                attributes.clear();
                name = null;
                group = null;
                vlcUserAgent = null;
                if (batch.size() >= BATCH_SIZE) {
                    callback.insertChannels(batch);
                    // A new list is used rather than clear(), so the list already handed to the
                    // callback is never changed afterwards.
                    batch = new ArrayList<>();
                }
            }
        }
        // A stop seen after the last line still skips the final batch and finishImport.
        if (cancelSignal.isStopped())
            return false;
        if (!batch.isEmpty())
            callback.insertChannels(batch);
        callback.finishImport(new ImportSource(tvgUrls.toArray(new String[0])));
        return true;
    }

    private static ChannelItem createItem(String url, String name, Map<String, String> attributes,
                                          String group, String vlcUserAgent, int position) {
        String tvgName = attributes.get("tvg-name");
        // The name falls back to tvg-name, then to the URL. For example, "#EXTINF:-1
        // tvg-name="A"," with no title gives the name "A", and an empty tvg-name then takes the
        // chosen name.
        if (isEmpty(name))
            name = isEmpty(tvgName) ? url : tvgName;
        if (isEmpty(tvgName))
            tvgName = name;

        // group-title takes precedence over #EXTGRP, and http-user-agent over #EXTVLCOPT, each
        // only when it is non-empty.
        String groups = attributes.get("group-title");
        if (isEmpty(groups))
            groups = group;

        String userAgent = attributes.get("http-user-agent");
        if (isEmpty(userAgent))
            userAgent = vlcUserAgent;

        // A tvg-chno of "0", a negative one or an unreadable one falls back to the position.
        int number = parseInt(attributes.get("tvg-chno"), -1);
        if (number <= 0)
            number = position;

        return new ChannelItem(url, number, name, splitCategories(groups),
                emptyToNull(attributes.get("tvg-logo")), emptyToNull(attributes.get("tvg-id")), tvgName,
                parseShift(attributes.get("tvg-shift")), emptyToNull(userAgent), parseCatchup(attributes));
    }

    /**
     * A catch-up source without a type is the plain template kind; days alone keep the type to be
     * detected. An unknown type drops the entry's catch-up.
     */
    static CatchupInfo parseCatchup(Map<String, String> attributes) {
        String type = emptyToNull(attributes.get("catchup"));
        String source = emptyToNull(attributes.get("catchup-source"));
        String days = attributes.get("catchup-days");
        // catchup-days is checked without emptyToNull, so an empty catchup-days attribute on its
        // own still yields AUTODETECT with 0 days.
        if (type == null && source == null && days == null)
            return null;

        ImportMode mode = ImportMode.AUTODETECT;
        try {
            // Example: catchup-source alone gives DEFAULT with that template, and catchup="shift"
            // gives SHIFT. An unknown type makes fromString throw, and the item then gets no
            // catch-up.
            if (type != null || source != null)
                mode = ImportMode.fromString(type != null ? type : "default");
        } catch (RuntimeException e) {
            mode = null;
        }
        return mode == null ? null : new CatchupInfo(mode, source, parseInt(days, 0));
    }

    /**
     * Fills attributes from the #EXTINF line and returns the title after the first comma that is
     * not inside quotes.
     */
    static String parseExtinf(String line, Map<String, String> attributes) {
        int pos = "#EXTINF:".length();
        // The duration comes first, e.g. "-1".
        while (pos < line.length() && line.charAt(pos) != ' ' && line.charAt(pos) != ',')
            pos++;
        pos = parseAttributes(line, pos, attributes);
        // pos is the ending comma, so the title starts one past it; with no unquoted comma the
        // title is empty.
        return pos < line.length() ? line.substring(pos + 1).trim() : "";
    }

    /**
     * Reads key=value pairs (values quoted with " or ', or bare) from pos, keys in lower case.
     * Returns the index of the comma that ends them, or the line length.
     */
    private static int parseAttributes(String line, int pos, Map<String, String> attributes) {
        int length = line.length();
        while (pos < length) {
            char c = line.charAt(pos);
            // A comma outside a quoted value ends the attributes, while commas inside quotes are
            // consumed as part of the value.
            if (c == ',')
                return pos;
            if (c == ' ' || c == '\t') {
                pos++;
                continue;
            }
            int keyStart = pos;
            while (pos < length && "= \t,".indexOf(line.charAt(pos)) == -1)
                pos++;
            String key = line.substring(keyStart, pos).toLowerCase(Locale.ROOT);
            // A word without = is dropped, and scanning continues from where it ended.
            if (pos >= length || line.charAt(pos) != '=')
                continue;
            pos++;
            String value;
            if (pos < length && (line.charAt(pos) == '"' || line.charAt(pos) == '\'')) {
                char quote = line.charAt(pos);
                int end = line.indexOf(quote, pos + 1);
                // An unclosed quote takes the rest of the line as the value, and so swallows any
                // title comma.
                if (end == -1)
                    end = length;
                value = line.substring(pos + 1, end);
                pos = Math.min(end + 1, length);
            } else {
                int valueStart = pos;
                while (pos < length && " \t,".indexOf(line.charAt(pos)) == -1)
                    pos++;
                value = line.substring(valueStart, pos);
            }
            // A repeated key keeps the last value.
            attributes.put(key, value.trim());
        }
        return length;
    }

    private static void addUrls(Set<String> urls, String value) {
        if (value == null)
            return;
        // A header value may list several URLs separated by commas.
        for (String url : value.split(",")) {
            url = url.trim();
            if (!url.isEmpty())
                urls.add(url);
        }
    }

    static String[] splitCategories(String groups) {
        List<String> result = new ArrayList<>();
        if (groups != null) {
            for (String category : groups.split(";")) {
                category = category.trim();
                // Groups are split on ';' and trimmed, with empty and repeated names dropped;
                // "News; Sport;News" gives [News, Sport].
                if (!category.isEmpty() && !result.contains(category))
                    result.add(category);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Hours, e.g. "+3" or "-2"; a fraction is rounded.
     */
    private static int parseShift(String value) {
        if (isEmpty(value))
            return 0;
        try {
            // "+3" gives 3 and "1.5" rounds to 2, while "-2.5" gives -2 because Math.round rounds
            // halves up.
            return (int) Math.round(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseInt(String value, int fallback) {
        if (isEmpty(value))
            return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean startsWith(String line, String prefix) {
        // A case-insensitive prefix test; a line shorter than the prefix gives false.
        return line.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String emptyToNull(String value) {
        return isEmpty(value) ? null : value;
    }
}
