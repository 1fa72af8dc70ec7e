// Stand-in for protobuf-lite's MapEntrySchemas (shaded into app.proto); no schemas exist, so the getters give none.
package app.proto;

final class MapEntrySchemas {
    private MapEntrySchemas() {
    }

    static MapEntrySchema liteSchema() {
        return null;
    }

    static MapEntrySchema fullSchema() {
        return null;
    }
}
