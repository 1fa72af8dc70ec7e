// Stand-in for protobuf-lite's GeneratedMessageLite (shaded into app.proto): the members app/proto calls, no serialization.
package app.proto;

abstract class GeneratedMessageLite implements MessageLite {
    // method = MethodToInvoke ordinal + 1 (the minifier's unboxed enum)
    protected abstract Object dynamicMethod(int method, Object input, Object extra);

    // the stand-in keeps no registry: nothing looks messages up by class
    static void registerDefaultInstance(Class<?> type, Object defaultInstance) {
    }

    void markImmutable() {
    }

    // a new builder for this message type: NEW_BUILDER (ordinal 4)
    final Object createBuilder() {
        return dynamicMethod(5, null, null);
    }
}
