// Stand-in for protobuf-lite's SchemaUtil (shaded into app.proto); no schemas exist, so the getters give none.
package app.proto;

import java.util.Objects;

final class SchemaUtil {
    private SchemaUtil() {
    }

    static void checkNotNull(Object value) {
        Objects.requireNonNull(value);
    }

    static UnknownFieldSchema liteUnknownFieldSchema() {
        return null;
    }

    static UnknownFieldSchema fullUnknownFieldSchema() {
        return null;
    }

    static UnknownFieldSchema noUnknownFieldSchema() {
        return null;
    }
}
