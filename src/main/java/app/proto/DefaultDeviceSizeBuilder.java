/*
 * Builder for DeviceSize messages, starting from its shared default instance.
 */
package app.proto;

public final class DefaultDeviceSizeBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
    DefaultDeviceSizeBuilder() {
        super(DeviceSize.DEFAULT_INSTANCE);
    }
}
