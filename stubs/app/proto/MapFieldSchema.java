// Stand-in for protobuf-lite's MapFieldSchema(s) (shaded into app.proto); no schemas exist, so the getters give none.
package app.proto;

final class MapFieldSchema {
    private MapFieldSchema() {
    }

    static MapFieldSchema lite() {
        return null;
    }

    static MapFieldSchema full() {
        return null;
    }
}
