// Stand-in for protobuf-lite's MessageSchema (shaded into app.proto); there is no runtime to build one.
package app.proto;

final class MessageSchema {
    private MessageSchema() {
    }

    static Schema create(MessageInfo info, ListFieldSchema lists, MapFieldSchema maps, UnknownFieldSchema unknownFields,
            ExtensionSchema extensions, MapEntrySchema mapEntries) {
        throw new UnsupportedOperationException("no protobuf-lite runtime");
    }
}
