/*
 * Streams an XMLTV document through a pull parser on the calling thread, keeps the channels the
 * index matches and the programmes of those channels that are recent enough, and passes fixed-size
 * batches to a single writer thread through a four-slot queue, where each batch becomes one
 * TvgStore.write call. For each source url, a Source holds the store's row id, the ids of kept
 * channels (filled while parsing) and the map from XMLTV id to row id (filled by the writer).
 * read() returns an Import whose complete() queues a marker behind the batches. Once the writer
 * reaches that marker, complete() marks the source ready for TvgStore.commit(). A write failure is
 * parked in error and surfaces from complete(), and cancellation is checked at each start tag and
 * while waiting on the queue.
 */
package lib.core.data.tvg;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import lib.core.data.tvg.cache.CacheEntry;
import lib.core.util.common.CancelSignal;
import lib.core.util.model.index.TvgIndex;

/**
 * Reads XMLTV (plain or gzip) into the guide store, keeping only the channels the index matches
 * and their programmes. Parsing runs on the caller's thread; a writer thread stores the batches,
 * so reading and writing overlap. Call begin() first and release() last.
 */
public class TvgImporter {

    private static final long DAY_MS = 86400000L;
    /**
     * Identity sentinel: the writer loop ends when it takes this exact object from the queue.
     */
    private static final Runnable STOP = () -> { };

    /**
     * Channel fields as parsed: id is the normalised XMLTV id, and names holds the non-empty
     * trimmed display names in document order, the first of which becomes the stored name.
     */
    static final class ChannelRecord {
        String id;
        String icon;
        final List<String> names = new ArrayList<>(2);
    }

    /**
     * Programme fields as parsed: start and end are ms UTC, and end stays Long.MIN_VALUE until a
     * following programme of the same channel supplies it.
     */
    static final class ProgramRecord {
        String channel;
        long start;
        long end;
        String title;
        String subtitle;
        String description;
        String icon;
        final List<String> categories = new ArrayList<>(2);
    }

    /** One source being imported; a zip archive reads several files into it. */
    private static final class Source {
        final long id;
        /**
         * Filled on the parsing thread and read by readProgram, so a programme is kept only when
         * its channel element came earlier in the document or in an earlier file of the same
         * source.
         */
        final Set<String> kept = new HashSet<>();
        /**
         * Filled only by TvgStore.write on the writer thread and shared by every batch of the
         * source, which lets a later batch attach programmes to channels written earlier.
         */
        final Map<String, Long> rows = new HashMap<>();

        Source(long id) {
            this.id = id;
        }
    }

    /** The result of one read; complete() waits until its batches are written. */
    public final class Import {
        private final Source source;

        Import(Source source) {
            this.source = source;
        }

        public void complete() throws IOException, InterruptedException {
            // Tasks run in queue order, so this countdown happens only after every batch queued
            // before it has been written.
            CountDownLatch written = new CountDownLatch(1);
            submit(written::countDown);
            // Polling every 100 ms lets a cancel or stop surface as InterruptedException; after a
            // write failure the writer skips the marker, so the error check is what ends the wait.
            while (!written.await(100, TimeUnit.MILLISECONDS) && error == null) {
                checkStopped();
            }
            if (error != null) {
                throw new IOException("Writing the TV guide failed", error);
            }
            // Only after this can commit() publish the source; an Import that is never completed
            // stays staged and unpublished.
            store.markReady(source.id);
        }
    }

    private final TvgStore store;
    private final TvgIndex index;
    private final CancelSignal signal;
    private final int batchSize;
    private final int keepDays;
    /**
     * Keyed by url so the several files of one zip share one Source: staging happens once, and
     * kept and rows carry over between files.
     */
    private final Map<String, Source> sources = new HashMap<>();
    /**
     * Capacity 4 bounds how many unwritten batches sit in memory; when the writer lags, submit()
     * makes the parser wait.
     */
    private final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(4);
    /**
     * Used only by parseTime on the parsing thread and cleared before each use.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private Thread writer;
    /**
     * Volatile because cancelled and error are written on one thread and read on the other.
     */
    private volatile boolean cancelled;
    private volatile RuntimeException error;

    /**
     * @param batchSize channels and programmes written per transaction
     * @param keepDays  programmes that ended more days ago than this are dropped
     */
    public TvgImporter(Context context, TvgIndex index, CancelSignal signal, int batchSize, int keepDays) {
        this.store = TvgStore.getInstance(context);
        this.index = index;
        this.signal = signal;
        this.batchSize = batchSize;
        this.keepDays = keepDays;
    }

    public void begin() {
        writer = new Thread(this::runWriter, "TvgWriter");
        writer.start();
    }

    private void runWriter() {
        try {
            // take() blocks while the queue is empty; an interrupt ends the loop through the catch
            // below.
            for (Runnable task; (task = queue.take()) != STOP; ) {
                // After a failed batch the rest is skipped; complete() reports the failure.
                if (error == null) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        error = e;
                    }
                }
            }
        } catch (InterruptedException ignored) {
            // cancel() or release()
        }
    }

    private void submit(Runnable task) throws InterruptedException {
        // A timed offer is used instead of put so that a cancel or stop is noticed even while the
        // queue stays full.
        while (!queue.offer(task, 100, TimeUnit.MILLISECONDS)) {
            checkStopped();
        }
    }

    private void checkStopped() throws InterruptedException {
        if (cancelled || signal.isStopped() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("TV guide import stopped");
        }
    }

    /** Called from another thread: the reader stops at its next element, the writer at once. */
    public void cancel() {
        cancelled = true;
        Thread thread = writer;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Stops the writer and waits for it; unwritten batches are dropped. */
    public void release() throws InterruptedException {
        Thread thread = writer;
        if (thread != null) {
            // Clearing before the interrupt keeps the writer from running the queued batches;
            // join() still waits for a batch that is already running.
            queue.clear();
            thread.interrupt();
            thread.join();
            writer = null;
        }
    }

    /** Reads one XMLTV document, plain or gzip. The stream is left open. */
    public Import read(CacheEntry entry, InputStream stream) throws IOException, InterruptedException {
        Source source = sources.get(entry.getUrl());
        if (source == null) {
            source = new Source(store.stageSource(entry.getUrl()));
            sources.put(entry.getUrl(), source);
        }
        // Peeking at the first bytes needs mark/reset, so a stream without mark support is wrapped
        // in a BufferedInputStream.
        InputStream in = stream.markSupported() ? stream : new BufferedInputStream(stream);
        in.mark(2);
        int b1 = in.read();
        int b2 = in.read();
        in.reset();
        // 0x1f 0x8b are the first two bytes of every gzip stream; any other start is parsed as
        // plain XML.
        if (b1 == 0x1f && b2 == 0x8b) {
            in = new GZIPInputStream(in, 16384);
        }
        try {
            parse(source, in);
        } catch (XmlPullParserException e) {
            throw new IOException("Malformed XMLTV: " + e.getMessage(), e);
        }
        return new Import(source);
    }

    private void parse(Source source, InputStream in)
            throws IOException, XmlPullParserException, InterruptedException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        Batch batch = new Batch(source);
        // Programmes without a stop time end where the channel's next programme starts.
        Map<String, ProgramRecord> open = new HashMap<>();
        // Cut-off in ms: with keepDays 2 it is now minus 172,800,000, and Batch drops programmes
        // that end at or before it.
        long oldest = System.currentTimeMillis() - keepDays * DAY_MS;
        boolean tv = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            checkStopped();
            // Depth 1 is the root element, so any root other than tv fails at once; a document
            // with no start tag at all fails after the loop.
            if (parser.getDepth() == 1) {
                tv = "tv".equals(parser.getName());
                if (!tv) {
                    throw new IOException("Not an XMLTV document: <" + parser.getName() + ">");
                }
            } else if ("channel".equals(parser.getName())) {
                ChannelRecord channel = readChannel(parser);
                if (channel != null && index.matches(channel.id, channel.names)) {
                    source.kept.add(channel.id);
                    batch.add(channel);
                }
            } else if ("programme".equals(parser.getName())) {
                ProgramRecord program = readProgram(parser, source.kept);
                if (program == null) {
                    continue;
                }
                // Any programme of the same channel closes the open one. For example, an open
                // programme starting at 10:00 followed by one at 11:00 is written with end 11:00,
                // while a follower starting at or before 10:00 causes it to be discarded.
                ProgramRecord previous = open.remove(program.channel);
                if (previous != null && program.start > previous.start) {
                    previous.end = program.start;
                    batch.add(previous, oldest);
                }
                // A programme that is still open when the document ends is never added to a batch.
                if (program.end == Long.MIN_VALUE) {
                    open.put(program.channel, program);
                } else {
                    batch.add(program, oldest);
                }
            }
        }
        if (!tv) {
            throw new IOException("Not an XMLTV document");
        }
        // Queues the final remainder, which is smaller than batchSize.
        batch.flush();
    }

    private final class Batch {
        final Source source;
        List<ChannelRecord> channels = new ArrayList<>();
        List<ProgramRecord> programs = new ArrayList<>();

        Batch(Source source) {
            this.source = source;
        }

        void add(ChannelRecord channel) throws InterruptedException {
            channels.add(channel);
            flushIfFull();
        }

        void add(ProgramRecord program, long oldest) throws InterruptedException {
            // Drops programmes that ended by the cut-off and those whose end is not after their
            // start, zero-length ones included.
            if (program.end > oldest && program.end > program.start) {
                programs.add(program);
                flushIfFull();
            }
        }

        private void flushIfFull() throws InterruptedException {
            // Channels and programmes count together: with batchSize 500, 200 channels plus 300
            // programmes trigger a flush.
            if (channels.size() + programs.size() >= batchSize) {
                flush();
            }
        }

        void flush() throws InterruptedException {
            if (channels.isEmpty() && programs.isEmpty()) {
                return;
            }
            // The lambda runs later on the writer thread, so it takes the full lists and the
            // parser continues with new ones instead of sharing them.
            List<ChannelRecord> c = channels;
            List<ProgramRecord> p = programs;
            channels = new ArrayList<>();
            programs = new ArrayList<>();
            submit(() -> store.write(source.id, c, p, source.rows));
        }
    }

    private static ChannelRecord readChannel(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        ChannelRecord channel = new ChannelRecord();
        // A channel without an id is still read through to its end tag and then dropped.
        channel.id = TvgIndex.normalize(parser.getAttributeValue(null, "id"));
        // This is the depth of the channel start tag; next() stops at the end tag with the same
        // depth.
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            if ("display-name".equals(parser.getName())) {
                // nextText() consumes up to the display-name end tag, so next() resumes after it.
                String name = parser.nextText().trim();
                if (!name.isEmpty()) {
                    channel.names.add(name);
                }
            } else if ("icon".equals(parser.getName())) {
                // A later icon overwrites an earlier one.
                channel.icon = parser.getAttributeValue(null, "src");
            }
        }
        return channel.id == null ? null : channel;
    }

    /** Null when the programme's channel is not kept or its start is unreadable. */
    private ProgramRecord readProgram(XmlPullParser parser, Set<String> kept)
            throws IOException, XmlPullParserException {
        String channel = TvgIndex.normalize(parser.getAttributeValue(null, "channel"));
        long start = parseTime(parser.getAttributeValue(null, "start"));
        int depth = parser.getDepth();
        // An unkept or unreadable programme is still walked to its end tag so that the outer loop
        // resumes after it.
        if (!kept.contains(channel) || start == Long.MIN_VALUE) {
            while (next(parser, depth)) {
                // skip the element
            }
            return null;
        }
        ProgramRecord program = new ProgramRecord();
        program.channel = channel;
        program.start = start;
        // A missing or unreadable stop gives Long.MIN_VALUE, which parse() treats as an open
        // programme.
        program.end = parseTime(parser.getAttributeValue(null, "stop"));
        while (next(parser, depth)) {
            switch (parser.getName()) {
                case "title":
                    program.title = first(program.title, parser.nextText());
                    break;
                case "sub-title":
                    program.subtitle = first(program.subtitle, parser.nextText());
                    break;
                case "desc":
                    program.description = first(program.description, parser.nextText());
                    break;
                case "category":
                    String category = parser.nextText().trim();
                    // Categories are trimmed and kept once each, in order; the store later joins
                    // them with newlines.
                    if (!category.isEmpty() && !program.categories.contains(category)) {
                        program.categories.add(category);
                    }
                    break;
                case "icon":
                    program.icon = first(program.icon, parser.getAttributeValue(null, "src"));
                    break;
                default:
                    break;
            }
        }
        return program;
    }

    /** XMLTV repeats title, desc etc. per language; the first one is kept. */
    private static String first(String current, String value) {
        // A value already set wins, and a blank value leaves the field null, so a later non-blank
        // value can still fill it.
        if (current != null || value == null) {
            return current;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Moves to the next start tag inside the element at depth; false at its end tag. Elements
     * not read with nextText() are walked through, so their children come up too.
     */
    private static boolean next(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("Unexpected end of the XMLTV document");
            }
            // An END_TAG reports the depth of its own start tag, so only the element's closing tag
            // matches here; the end tags of nested elements are passed over.
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
        }
    }

    /**
     * Parses an XMLTV time "YYYYMMDDhhmmss +zzzz" to ms UTC. Missing trailing fields are 0; a
     * missing zone means UTC. Returns Long.MIN_VALUE when unreadable.
     */
    long parseTime(String value) {
        if (value == null) {
            return Long.MIN_VALUE;
        }
        value = value.trim();
        int digits = 0;
        // At most 14 leading digits are taken, and whatever follows them is treated as the zone.
        while (digits < value.length() && digits < 14 && Character.isDigit(value.charAt(digits))) {
            digits++;
        }
        // Fewer than 8 digits cannot hold a full date.
        if (digits < 8) {
            return Long.MIN_VALUE;
        }
        // Pads missing time fields with zeros: 10 digits (date and hour) get four zeros, meaning
        // minute 0 and second 0.
        String stamp = (value.substring(0, digits) + "000000").substring(0, 14);
        String zone = value.substring(digits).trim();
        long offset = 0;
        // Only a five-character +hhmm or -hhmm zone is used; any other remainder leaves the offset
        // at 0, which means UTC.
        if (zone.length() == 5 && (zone.charAt(0) == '+' || zone.charAt(0) == '-')) {
            try {
                int hhmm = Integer.parseInt(zone.substring(1));
                // For "+0130", hhmm is 130, so the offset is (1*60+30)*60000 = 5,400,000 ms; a
                // minus sign makes it negative.
                offset = ((hhmm / 100) * 60 + hhmm % 100) * 60000L * (zone.charAt(0) == '-' ? -1 : 1);
            } catch (NumberFormatException e) {
                return Long.MIN_VALUE;
            }
        }
        // clear() resets every field left by a previous call, including milliseconds.
        calendar.clear();
        // Calendar months are zero-based, hence the - 1.
        calendar.set(Integer.parseInt(stamp.substring(0, 4)), Integer.parseInt(stamp.substring(4, 6)) - 1,
                Integer.parseInt(stamp.substring(6, 8)), Integer.parseInt(stamp.substring(8, 10)),
                Integer.parseInt(stamp.substring(10, 12)), Integer.parseInt(stamp.substring(12, 14)));
        // A zone ahead of UTC means the wall-clock time was reached earlier in UTC, so the offset
        // is subtracted: 12:00 +0130 becomes 10:30 UTC.
        return calendar.getTimeInMillis() - offset;
    }
}
