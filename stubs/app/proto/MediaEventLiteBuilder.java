// Stand-in for MediaEvent's generated lite builder (no setters are called).
package app.proto;

final class MediaEventLiteBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
    MediaEventLiteBuilder() {
        super(MediaEvent.DEFAULT_INSTANCE);
    }
}
