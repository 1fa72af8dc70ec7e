/*
 * Tests the M3U parser through a callback that records each batch size, every channel and the
 * finished source. parse returns the parser's result and passes a stop signal that stays fixed for
 * the whole run.
 */
package lib.iptv.core.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class M3uParserTest {

    private final List<ChannelItem> items = new ArrayList<>();
    private final List<Integer> batches = new ArrayList<>();
    private ImportSource source;

    private boolean parse(String m3u, boolean stopped) throws Exception {
        return new M3uParser(new ImportEvents.ImportCallback() {
            public void connect() {
            }

            public void insertChannels(List<ChannelItem> batch) {
                batches.add(batch.size());
                items.addAll(batch);
            }

            public void finishImport(ImportSource importSource) {
                source = importSource;
            }
        }, () -> stopped).parse(new StringReader(m3u));
    }

    @Test
    public void readsHeaderAndQuotedAttributes() throws Exception {
        // The input begins with a byte order mark and uses CRLF endings. The two header url
        // attributes, one a comma list and one single-quoted, add up to three urls in order.
        parse("\uFEFF#EXTM3U url-tvg=\"http://e/a.xml, http://e/b.xml\" x-tvg-url='http://e/c.xml'\r\n"
                + "#EXTINF:-1 tvg-name=\"One, HD\" group-title=\"A; B\" tvg-shift=\"-2\" http-user-agent=\"UA 1\",One, the first\r\n"
                + "http://s/1\r\n", false);
        assertArrayEquals(new String[]{"http://e/a.xml", "http://e/b.xml", "http://e/c.xml"}, source.getTvgUrls());
        ChannelItem item = items.get(0);
        // The display name is everything after the first comma outside quotes, so the commas in it
        // and in the quoted tvg-name split nothing.
        assertEquals("One, the first", item.getName());
        assertEquals("One, HD", item.getTvgName());
        // group-title is split at semicolons and trimmed.
        assertArrayEquals(new String[]{"A", "B"}, item.getCategories());
        assertEquals(-2, item.getTvgShift());
        assertEquals("UA 1", item.getUserAgent());
    }

    @Test
    public void readsPlaylistWithoutHeader() throws Exception {
        // Without a header, comments and blank lines are skipped, and #EXTGRP and #EXTVLCOPT fill
        // in the group and user agent for the next url.
        parse("# a comment\n\n#EXTINF:0,Two\n#EXTGRP:Kids\n#EXTVLCOPT:http-user-agent=Agent/2\nhttp://s/2\nhttp://s/3\n", false);
        assertEquals(0, source.getTvgUrls().length);
        // A url with no #EXTINF line becomes a channel named by the url itself.
        assertEquals(Arrays.asList("Two", "http://s/3"), Arrays.asList(items.get(0).getName(), items.get(1).getName()));
        assertEquals("Two", items.get(0).getTvgName());
        assertArrayEquals(new String[]{"Kids"}, items.get(0).getCategories());
        assertEquals("Agent/2", items.get(0).getUserAgent());
        assertEquals(0, items.get(1).getCategories().length);
        assertNull(items.get(1).getUserAgent());
        // Channels are numbered from 1 in playlist order.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(items.get(0).getNumber(), items.get(1).getNumber()));
    }

    @Test
    public void sendsBatchesAndStopsWhenCancelled() throws Exception {
        StringBuilder m3u = new StringBuilder();
        for (int i = 0; i < 250; i++)
            m3u.append("http://s/").append(i).append('\n');
        parse(m3u.toString(), false);
        // 250 channels arrive in batches of at most 100.
        assertEquals(Arrays.asList(100, 100, 50), batches);

        // Cleared first, so that the null below proves finishImport was not called for the stopped
        // run.
        source = null;
        assertFalse(parse(m3u.toString(), true));
        assertNull(source);
    }
}
