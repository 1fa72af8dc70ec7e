// Stand-in for protobuf-lite's GeneratedMessageLite.Builder (shaded into app.proto); no serialization.
package app.proto;

abstract class GeneratedBuilder {
    protected GeneratedMessageLite instance;

    // a builder edits its own new message (NEW_MUTABLE_INSTANCE, ordinal 3), never the default one
    protected GeneratedBuilder(GeneratedMessageLite defaultInstance) {
        this.instance = (GeneratedMessageLite) defaultInstance.dynamicMethod(4, null, null);
    }

    protected final void copyOnWrite() {
    }
}
