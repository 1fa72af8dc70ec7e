package app.proto;

public final class SessionInfoBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
    SessionInfoBuilder(BuilderTag tag) {
        super(SessionInfoLite.DEFAULT_INSTANCE);
    }

    public final SessionInfoBuilder setName(String name) {
        copyOnWrite();
        SessionInfoLite.access$2100((SessionInfoLite) this.instance, name);
        return this;
    }

    public final SessionInfoBuilder setDurationMs(long durationMs) {
        copyOnWrite();
        SessionInfoLite.access$2200((SessionInfoLite) this.instance, durationMs);
        return this;
    }

    private SessionInfoBuilder() {
        super(SessionInfoLite.DEFAULT_INSTANCE);
    }
}
