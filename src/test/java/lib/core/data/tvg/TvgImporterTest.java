/*
 * Robolectric tests of the XMLTV import, read back through the content provider. Each import runs
 * begin, then read, then release, and only then a store commit. The helper lists each visible
 * programme as title@start-end:categories, with times in minutes from START, so a single assertion
 * covers channel matching, time zones, categories and which import is visible.
 */
package lib.core.data.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.core.data.tvg.cache.CacheStore;
import lib.core.util.model.index.TvgIndex;
import ru.bellevio.android.tvg.provider.contract.ProgramsContract;

@RunWith(RobolectricTestRunner.class)
public class TvgImporterTest {

    /** Channel "one" matches by id, "x2" by display name, "other" not at all. */
    public static final String XMLTV = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
            + "<channel id=\"One.tv\"><display-name>First</display-name></channel>"
            + "<channel id=\"x2\"><display-name lang=\"en\">Second  Channel</display-name></channel>"
            + "<channel id=\"other\"><display-name>Other</display-name></channel>"
            + "<programme start=\"20300101100000 +0200\" stop=\"20300101110000 +0200\" channel=\"One.tv\">"
            + "<title>News</title><desc>Daily news</desc><category>Info</category><category>Talk</category></programme>"
            + "<programme start=\"20300101110000 +0200\" stop=\"20300101120000 +0200\" channel=\"One.tv\"><title>Film</title></programme>"
            + "<programme start=\"20300101100000 +0000\" stop=\"20300101103000 +0000\" channel=\"x2\"><title>Cartoon</title></programme>"
            + "<programme start=\"20300101100000 +0000\" stop=\"20300101103000 +0000\" channel=\"other\"><title>Dropped</title></programme>"
            + "</tv>";
    /**
     * Cartoon and Dropped start at this instant (+0000). News starts at the same clock time in
     * +0200, so it appears as -120 and ends at -60.
     */
    private static final long START = 1893492000000L; // 2030-01-01 10:00 UTC

    private final Context context = RuntimeEnvironment.getApplication();

    private void importData(byte[] data, boolean zip) throws Exception {
        // The index matches One.tv by the id one.TV, and x2 by its display name "Second  Channel"
        // against "second channel", so the expected results need case and repeated spaces not to
        // matter. The null name must be accepted. Other is not indexed, so Dropped never appears.
        importData(context, data, zip, new TvgIndex.Builder().addId("one.TV").addName("second channel").addName(null).build());
    }

    /** Imports data as the source "http://x/epg" and commits it. */
    public static void importData(Context context, byte[] data, boolean zip, TvgIndex index) throws Exception {
        // The stop signal always answers false here, so the import runs to the end.
        TvgImporter importer = new TvgImporter(context, index, () -> false, 2, 30);
        importer.begin();
        try {
            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(data));
            if (zip) {
                // Zip input goes through ZipTvgReader. Plain and gzip input go straight to the
                // importer, which must therefore recognise gzip by itself.
                new ZipTvgReader(importer, new CacheStore(context).createEntry("http://x/epg")).read(in);
            } else {
                importer.read(new CacheStore(context).createEntry("http://x/epg"), in).complete();
            }
        } finally {
            // Release runs even when reading throws. The exception then propagates and the commit
            // below is skipped, so a failed import is never published.
            importer.release();
        }
        TvgStore.getInstance(context).commit();
    }

    private List<String> programmes() {
        List<String> result = new ArrayList<>();
        // Read through the provider, so only committed channels and their programmes are seen.
        try (Cursor c = context.getContentResolver().query(ProgramsContract.getContentUri(), null, null, null,
                "start_time, title")) {
            while (c.moveToNext()) {
                // Integer division by 60000 turns the millisecond offset from START into whole
                // minutes; a programme with no category prints null.
                result.add(c.getString(c.getColumnIndexOrThrow("title")) + "@"
                        + (c.getLong(c.getColumnIndexOrThrow("start_time")) - START) / 60000 + "-"
                        + (c.getLong(c.getColumnIndexOrThrow("end_time")) - START) / 60000 + ":"
                        + c.getString(c.getColumnIndexOrThrow("categories")));
            }
        }
        return result;
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] zip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // A one-byte entry comes first, so the zip reader has to get past it to the gzipped
            // guide in the second entry.
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("guide.xml.gz"));
            zip.write(gzip(data));
        }
        return out.toByteArray();
    }

    @Test
    public void plainGzipAndZipImportTheSameProgrammes() throws Exception {
        byte[] xml = XMLTV.getBytes(StandardCharsets.UTF_8);
        // News has two categories stored one per line, Film runs from -60 to 0, and Cartoon from 0
        // to 30.
        List<String> expected = List.of("News@-120--60:Info\nTalk", "Film@-60-0:null", "Cartoon@0-30:null");
        for (byte[] data : new byte[][]{xml, gzip(xml), zip(xml)}) {
            // A zip archive starts with the bytes PK, so a first byte P selects the zip path; gzip
            // data and plain XML never start with it.
            importData(data, data[0] == 'P');
            // Each import replaces the previous one of the same source.
            assertEquals(expected, programmes());
        }
    }

    @Test
    public void malformedFileFailsAndLeavesPreviousData() throws Exception {
        byte[] xml = XMLTV.getBytes(StandardCharsets.UTF_8);
        importData(xml, false);
        List<String> before = programmes();
        try {
            // Cutting 40 characters off the end leaves the document unclosed, so the parser must
            // fail.
            importData(XMLTV.substring(0, XMLTV.length() - 40).getBytes(StandardCharsets.UTF_8), false);
            fail();
        } catch (IOException expected) {
            // truncated document
        }
        // The earlier commit stays visible in full: three programmes, as before.
        assertEquals(before, programmes());
        assertEquals(3, before.size());
    }

    @Test
    public void stoppedImportIsInterruptedAndNotPublished() throws Exception {
        // A stop signal that always answers true makes read throw InterruptedException.
        TvgImporter importer = new TvgImporter(context, new TvgIndex.Builder().addId("one.tv").build(), () -> true, 2, 30);
        importer.begin();
        try {
            importer.read(new CacheStore(context).createEntry("http://x/epg"),
                    new ByteArrayInputStream(XMLTV.getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (InterruptedException expected) {
            // the signal is checked at every element
        } finally {
            importer.release();
        }
        // A commit after an interrupted import still publishes nothing.
        TvgStore.getInstance(context).commit();
        assertEquals(List.of(), programmes());
    }
}
