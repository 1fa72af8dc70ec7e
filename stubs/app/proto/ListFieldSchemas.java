// Stand-in for protobuf-lite's ListFieldSchemas (shaded into app.proto); no schemas exist, so the getters give none.
package app.proto;

final class ListFieldSchemas {
    private ListFieldSchemas() {
    }

    static ListFieldSchema liteSchema() {
        return null;
    }

    static ListFieldSchema fullSchema() {
        return null;
    }
}
