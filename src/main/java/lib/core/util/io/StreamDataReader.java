package lib.core.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataReader over an InputStream. It reads only the bytes asked for, so the caller can mark and
 * reset the stream around it.
 */
public class StreamDataReader implements DataReader {

    private final InputStream in;

    public StreamDataReader(InputStream in) {
        this.in = in;
    }

    @Override
    public int readUnsignedShort() throws IOException {
        int low = in.read();
        int high = in.read();
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (high << 8) | low;
    }
}
