package lib.core.util.io;

import java.io.IOException;

/**
 * Reads binary values from a stream. Values are little-endian, as in ZIP headers.
 */
public interface DataReader {
    int readUnsignedShort() throws IOException;
}
