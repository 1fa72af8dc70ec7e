package lib.core.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read and reports them as a percentage of the total length. With an unknown
 * total (0 or less) it reports 0, which readers show as indeterminate. mark and reset go to the
 * wrapped stream, and reset rewinds the count too.
 */
public class ProgressInputStream extends FilterInputStream {

    public interface Listener {
        void onProgress(int percent);
    }

    private final Listener listener;
    private final long total;
    private long count;
    private long markCount;
    private int lastPercent = -1;

    public ProgressInputStream(InputStream in, Listener listener, long total) {
        super(in);
        this.listener = listener;
        this.total = total;
    }

    private void advance(long n) {
        if (n <= 0) {
            return;
        }
        count += n;
        int percent = total > 0 ? (int) Math.min(100, count * 100 / total) : 0;
        if (percent != lastPercent) {
            lastPercent = percent;
            listener.onProgress(percent);
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        advance(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        advance(skipped);
        return skipped;
    }

    @Override
    public synchronized void mark(int readLimit) {
        super.mark(readLimit);
        markCount = count;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        count = markCount;
    }
}
