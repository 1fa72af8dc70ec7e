/*
 * Lite message with a name and a duration in milliseconds, each tracked by a presence bit in
 * bitField0_: 1 for the name, 2 for the duration. SessionInfoBuilder writes fields through the
 * static setters, and newBuilder starts builders from the registered default instance.
 */
package app.proto;

public final class SessionInfo extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final SessionInfo DEFAULT_INSTANCE;
    int bitField0_;
    long durationMs_;
    String name_ = "";

    // Answers the lite runtime's numbered requests for this message type.
    @Override
    protected final Object dynamicMethod(int method, Object input, Object extra) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new SessionInfo();
            case 4:
                // The builder constructor takes a BuilderTag, passed as null here.
                return new SessionInfoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        SessionInfo sessionInfo = new SessionInfo();
        DEFAULT_INSTANCE = sessionInfo;
        GeneratedMessageLite.registerDefaultInstance(SessionInfo.class, sessionInfo);
    }

    public static SessionInfoBuilder newBuilder() {
        return (SessionInfoBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    private SessionInfo() {
    }

    static void setName(SessionInfo message, String name) {
        // rejects null
        name.getClass();
        // Setting both fields leaves bitField0_ at 3.
        message.bitField0_ |= 1;
        message.name_ = name;
    }

    static void setDurationMs(SessionInfo message, long durationMs) {
        // Any long is accepted, including zero and negatives, and still sets the presence bit.
        message.bitField0_ |= 2;
        message.durationMs_ = durationMs;
    }
}
