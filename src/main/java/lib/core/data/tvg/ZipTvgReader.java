package lib.core.data.tvg;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lib.core.data.tvg.cache.CacheEntry;

/**
 * Imports every XMLTV file (.xml, .xmltv, optionally gzipped) of a zip archive into one source.
 */
public class ZipTvgReader {

    private final TvgImporter importer;
    private final CacheEntry entry;

    public ZipTvgReader(TvgImporter importer, CacheEntry entry) {
        this.importer = importer;
        this.entry = entry;
    }

    /** The stream stays open; the caller closes it. */
    public void read(InputStream in) throws IOException, InterruptedException {
        ZipInputStream zip = new ZipInputStream(in);
        int files = 0;
        for (ZipEntry file; (file = zip.getNextEntry()) != null; ) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isDirectory() && (name.endsWith(".xml") || name.endsWith(".xml.gz")
                    || name.endsWith(".xmltv") || name.endsWith(".xmltv.gz"))) {
                importer.read(entry, new FilterInputStream(zip) {
                    @Override
                    public void close() {
                        // the next entry is read from the same stream
                    }
                }).complete();
                files++;
            }
        }
        if (files == 0) {
            throw new IOException("No XMLTV file in the archive");
        }
    }
}
