// Stand-in for protobuf-lite's Internal (shaded into app.proto): the charset constant app/proto reads.
package app.proto;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class Internal {
    static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Internal() {
    }
}
