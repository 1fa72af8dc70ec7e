/*
 * Builder for SessionInfo: each setter calls copyOnWrite before changing the message, writes
 * through SessionInfo's static setters and returns this builder for chaining.
 */
package app.proto;

public final class SessionInfoBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
    /**
     * The tag argument is never read.
     */
    SessionInfoBuilder(BuilderTag tag) {
        super(SessionInfo.DEFAULT_INSTANCE);
    }

    public final SessionInfoBuilder setName(String name) {
        copyOnWrite();
        SessionInfo.setName((SessionInfo) this.instance, name);
        return this;
    }

    public final SessionInfoBuilder setDurationMs(long durationMs) {
        copyOnWrite();
        SessionInfo.setDurationMs((SessionInfo) this.instance, durationMs);
        return this;
    }

    private SessionInfoBuilder() {
        super(SessionInfo.DEFAULT_INSTANCE);
    }
}
