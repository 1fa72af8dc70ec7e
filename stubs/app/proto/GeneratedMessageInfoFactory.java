// Stand-in for protobuf-lite's GeneratedMessageInfoFactory (shaded into app.proto); the stand-in has no message schemas.
package app.proto;

final class GeneratedMessageInfoFactory implements MessageInfoFactory {
    private static final GeneratedMessageInfoFactory INSTANCE = new GeneratedMessageInfoFactory();

    static GeneratedMessageInfoFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public MessageInfo messageInfoFor(Class cls) {
        throw new UnsupportedOperationException("no protobuf-lite runtime: " + cls.getName());
    }
}
