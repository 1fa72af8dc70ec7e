// Stand-in for protobuf-lite's RawMessageInfo (shaded into app.proto): holds the schema it is given.
package app.proto;

final class RawMessageInfo {
    final MessageLite defaultInstance;
    final String info;
    final Object[] objects;

    RawMessageInfo(MessageLite defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
