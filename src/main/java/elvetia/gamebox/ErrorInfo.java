/*
 * Immutable record of one play error. Only code and message have getters, and the other fields
 * show only in toString.
 */
package elvetia.gamebox;

/**
 * An error reported to PlayListener.onPlayError, with the network state and the disconnect and
 * reconnect counts at the time it happened.
 */
public class ErrorInfo {
    private int code;
    private String message;
    private boolean isFirst;
    private int netState;
    private int disconnects;
    private int reconnects;

    /**
     * Stored as given, with no checks; EventReporter.reportError sends only the code and the
     * message.
     */
    public ErrorInfo(int code, String message, boolean isFirst, int netState, int disconnects, int reconnects) {
        this.code = code;
        this.message = message;
        this.isFirst = isFirst;
        this.netState = netState;
        this.disconnects = disconnects;
        this.reconnects = reconnects;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message=" + message + ", isFirst=" + isFirst
                + ", netState=" + netState + ", disconnects=" + disconnects + ", reconnects=" + reconnects + "}";
    }
}
