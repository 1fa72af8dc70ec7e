package app.proto;

public final class DefaultDeviceSizeBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
    DefaultDeviceSizeBuilder() {
        super(DeviceSizeLite.DEFAULT_INSTANCE);
    }
}
