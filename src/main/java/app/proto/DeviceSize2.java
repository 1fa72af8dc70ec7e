/*
 * Lite message with three int fields plus a presence bit field. A default instance is built and
 * registered when the class loads. dynamicMethod then serves that default, new instances,
 * DefaultSessionBuilder builders and schema info on request.
 */
package app.proto;

public final class DeviceSize2 extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final DeviceSize2 DEFAULT_INSTANCE;
    private int bitField0_;
    private int depth_;
    private int height_;
    private int width_;

    private DeviceSize2() {
    }

    // Answers the lite runtime's numbered requests for this message type.
    @Override
    protected final Object dynamicMethod(int method, Object input, Object extra) {
        // Codes are shifted down by one so the first request lands on case zero; unlisted codes
        // return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                // The schema data includes DeviceSize2FieldVerifier.INSTANCE, tied to this class's
                // default instance.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", DeviceSize2FieldVerifier.INSTANCE, ""});
            case 3:
                return new DeviceSize2();
            case 4:
                return new DefaultSessionBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        DeviceSize2 deviceSize2 = new DeviceSize2();
        DEFAULT_INSTANCE = deviceSize2;
        // Registration lets the runtime find the default by class.
        GeneratedMessageLite.registerDefaultInstance(DeviceSize2.class, deviceSize2);
    }
}
