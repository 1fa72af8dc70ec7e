package ru.bellevio.android.iptv.common.loader;

import java.util.List;

/**
 * Outcome of a background load: success, and the messages it produced (errors on failure,
 * warnings on success).
 */
public class LoaderResult {

    private final boolean success;
    private final List<String> messages;

    public LoaderResult(boolean success, List<String> messages) {
        this.success = success;
        this.messages = messages;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getErrors() {
        return messages;
    }

    /**
     * Null when the load succeeded.
     */
    public Object getError() {
        return success ? null : messages;
    }

    public Object getData() {
        return messages;
    }
}
