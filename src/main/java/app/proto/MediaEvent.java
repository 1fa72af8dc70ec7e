/*
 * Lite message holding a label, a start and end time as longs, nested media details and a presence
 * bit field. A default instance is made and registered as the class loads, and dynamicMethod
 * returns it, fresh instances, MediaEventLiteBuilder builders or schema info as the runtime asks.
 */
package app.proto;

public final class MediaEvent extends GeneratedMessageLite implements MessageLiteOrBuilder {
    static final MediaEvent DEFAULT_INSTANCE;
    private int bitField0_;
    private long endTime_;
    private MediaDetails mediaDetails_;
    /**
     * The label starts as an empty string, never null.
     */
    private String label_ = "";
    private long startTime_;

    private MediaEvent() {
    }

    // Answers the lite runtime's numbered requests for this message type.
    @Override
    protected final Object dynamicMethod(int method, Object input, Object extra) {
        // The runtime's codes begin at one, so the shift puts the first request on case zero;
        // unknown codes get null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new MediaEvent();
            case 4:
                return new MediaEventLiteBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        // DEFAULT_INSTANCE is assigned before registration so lookups by class find a ready
        // instance.
        MediaEvent mediaEvent = new MediaEvent();
        DEFAULT_INSTANCE = mediaEvent;
        GeneratedMessageLite.registerDefaultInstance(MediaEvent.class, mediaEvent);
    }
}
