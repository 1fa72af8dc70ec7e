/*
 * Builder seeded with the DeviceSize2 default instance, which DeviceSize2 returns for builder
 * requests.
 */
package app.proto;

public final class DefaultSessionBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
    DefaultSessionBuilder() {
        super(DeviceSize2.DEFAULT_INSTANCE);
    }
}
