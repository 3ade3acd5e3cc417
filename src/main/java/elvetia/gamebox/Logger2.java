package elvetia.gamebox;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs unconditionally under one tag, with the source in brackets, e.g. "[HttpUtils] request:
 * ...". Callers gate debug-only output on DebugConfig.debug themselves.
 */
public class Logger2 {
    private static final String TAG = "GameBoxSDK";

    public static void debug(String source, String str) {
        Log.d(TAG, formatMessage(source, str));
    }

    public static void info(String source, String str) {
        Log.i(TAG, formatMessage(source, str));
    }

    public static void warn(String source, String str) {
        Log.w(TAG, formatMessage(source, str));
    }

    public static void warnWithException(String source, String str, Throwable t) {
        Log.w(TAG, formatMessage(source, str + " Exception: " + stackTraceToString(t)));
    }

    public static void error(String source, String str) {
        Log.e(TAG, formatMessage(source, str));
    }

    public static void errorWithException(String source, String str, Throwable t) {
        Log.e(TAG, formatMessage(source, str + " Exception: " + stackTraceToString(t)));
    }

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

}
