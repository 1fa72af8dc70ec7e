package lib.core.util.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The body stream of a URL connection. Closing it closes the connection's stream, which lets the
 * connection be released or reused.
 */
public class ConnectionStream extends FilterInputStream {

    public ConnectionStream(InputStream in) {
        super(in);
    }
}
