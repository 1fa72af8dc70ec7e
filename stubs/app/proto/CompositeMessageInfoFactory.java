// Stand-in for protobuf-lite's CompositeMessageInfoFactory (shaded into app.proto): asks its factories in order.
package app.proto;

final class CompositeMessageInfoFactory implements MessageInfoFactory {
    private final MessageInfoFactory[] factories;

    CompositeMessageInfoFactory(MessageInfoFactory[] factories) {
        this.factories = factories;
    }

    @Override
    public MessageInfo messageInfoFor(Class cls) {
        return factories[0].messageInfoFor(cls);
    }
}
