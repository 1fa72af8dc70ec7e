// Stand-in for protobuf-lite's proto3 message schema factory (shaded into app.proto); there is no runtime to build one.
package app.proto;

final class NewSchema {
    private NewSchema() {
    }

    static Schema create(UnknownFieldSchema unknownFields, ExtensionSchema extensions, MessageLite defaultInstance) {
        throw new UnsupportedOperationException("no protobuf-lite runtime");
    }
}
