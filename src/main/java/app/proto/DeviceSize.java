/*
 * Lite message holding three int fields and a presence bit field. Loading the class creates one
 * shared default instance and registers it, and the runtime then calls dynamicMethod for that
 * default, fresh instances, builders and schema info.
 */
package app.proto;

public final class DeviceSize extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final DeviceSize DEFAULT_INSTANCE;
    private int bitField0_;
    private int depth_;
    private int height_;
    private int width_;

    private DeviceSize() {
    }

    // Answers the lite runtime's numbered requests for this message type.
    @Override
    protected final Object dynamicMethod(int method, Object input, Object extra) {
        // Request codes start at one, so subtracting one maps them to cases zero to five; any
        // other code yields null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                // The schema data passed here carries DeviceSizeFieldVerifier.INSTANCE along with
                // the default instance.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", DeviceSizeFieldVerifier.INSTANCE, "", ""});
            case 3:
                return new DeviceSize();
            case 4:
                return new DefaultDeviceSizeBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        DeviceSize deviceSize = new DeviceSize();
        DEFAULT_INSTANCE = deviceSize;
        // DEFAULT_INSTANCE is set before registration so dynamicMethod can already return it when
        // the runtime looks this class up.
        GeneratedMessageLite.registerDefaultInstance(DeviceSize.class, deviceSize);
    }
}
