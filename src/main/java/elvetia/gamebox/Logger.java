package elvetia.gamebox;

/**
 * The play SDK's log. Silent until PlaySdkManager.init enables it; when enabled each call is
 * written through Logger2 under the source "PlaySDK".
 */
public class Logger {
    private static final String SOURCE = "PlaySDK";
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void trace(String str) {
        if (enabled) {
            Logger2.info(SOURCE, str);
        }
    }

    public static void verbose(String str) {
        if (enabled) {
            Logger2.debug(SOURCE, str);
        }
    }

    public static void debug(String str) {
        if (enabled) {
            Logger2.debug(SOURCE, str);
        }
    }

    public static void log(String str) {
        if (enabled) {
            Logger2.debug(SOURCE, str);
        }
    }

    public static void info(String str) {
        if (enabled) {
            Logger2.info(SOURCE, str);
        }
    }

    public static void warn(String str) {
        if (enabled) {
            Logger2.warn(SOURCE, str);
        }
    }

    public static void error(String str) {
        if (enabled) {
            Logger2.error(SOURCE, str);
        }
    }
}
