package lib.iptv.core.config;

/**
 * A configuration the parser refuses. The error is a code that ConfigLoader maps to a message.
 */
public class ConfigParseException extends Exception {
    private final String error;

    public ConfigParseException(String error) {
        super(error);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
