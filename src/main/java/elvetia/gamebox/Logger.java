/*
 * Two families of calls. The ones that take a source always write to android.util.Log under the
 * tag GameBoxSDK. The source-less ones check the volatile enabled flag and, only when it is set,
 * forward under the source PlaySDK: trace and info at info level, verbose, debug and log at debug
 * level, and warn and error at their own levels. ExampleRun reads these lines back by the tag and
 * the [PlaySDK] prefix.
 */
package elvetia.gamebox;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs unconditionally under one tag, with the source in brackets, e.g. "[HttpUtils] request:
 * ...". Callers gate debug-only output on DebugConfig.debug themselves.
 * <p>
 * The calls without a source are the play SDK's log: silent until PlaySdkManager.init enables
 * them, and written under the source "PlaySDK" when enabled.
 */
public class Logger {
    private static final String TAG = "GameBoxSDK";
    private static final String SOURCE = "PlaySDK";
    /**
     * Starts false; volatile, so a setEnabled call on one thread takes effect for logging on the
     * others.
     */
    private static volatile boolean enabled = false;

    public static void debug(String source, String str) {
        Log.d(TAG, formatMessage(source, str));
    }

    public static void info(String source, String str) {
        Log.i(TAG, formatMessage(source, str));
    }

    public static void warn(String source, String str) {
        Log.w(TAG, formatMessage(source, str));
    }

    /**
     * The trace is appended to the message text, so it lands in the same single log entry.
     */
    public static void warnWithException(String source, String str, Throwable t) {
        Log.w(TAG, formatMessage(source, str + " Exception: " + stackTraceToString(t)));
    }

    public static void error(String source, String str) {
        Log.e(TAG, formatMessage(source, str));
    }

    public static void errorWithException(String source, String str, Throwable t) {
        Log.e(TAG, formatMessage(source, str + " Exception: " + stackTraceToString(t)));
    }

    /**
     * A null source prints as "[null]".
     */
    private static String formatMessage(String source, String str) {
        return "[" + source + "] " + str;
    }

    /**
     * Puts the full trace inside the message text; 1024 is only the writer's starting capacity.
     */
    private static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void trace(String str) {
        if (enabled) {
            info(SOURCE, str);
        }
    }

    /**
     * verbose, debug and log all do the same thing: a debug-level line under PlaySDK when enabled.
     */
    public static void verbose(String str) {
        if (enabled) {
            debug(SOURCE, str);
        }
    }

    public static void debug(String str) {
        if (enabled) {
            debug(SOURCE, str);
        }
    }

    public static void log(String str) {
        if (enabled) {
            debug(SOURCE, str);
        }
    }

    public static void info(String str) {
        if (enabled) {
            info(SOURCE, str);
        }
    }

    public static void warn(String str) {
        if (enabled) {
            warn(SOURCE, str);
        }
    }

    public static void error(String str) {
        if (enabled) {
            error(SOURCE, str);
        }
    }
}
