// Stand-in for protobuf-lite's ExtensionSchemas (shaded into app.proto); no schemas exist, so the getters give none.
package app.proto;

final class ExtensionSchemas {
    private ExtensionSchemas() {
    }

    static ExtensionSchema liteSchema() {
        return null;
    }

    static ExtensionSchema fullSchema() {
        return null;
    }
}
