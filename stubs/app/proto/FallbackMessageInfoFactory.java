// Stand-in for protobuf-lite's fallback MessageInfoFactory (shaded into app.proto), used when no descriptor factory loads.
package app.proto;

final class FallbackMessageInfoFactory implements MessageInfoFactory {
    @Override
    public MessageInfo messageInfoFor(Class cls) {
        throw new IllegalStateException("This should never be called.");
    }
}
