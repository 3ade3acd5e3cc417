/*
 * Holds the global switch that gates debug logging in the request classes.
 */
package elvetia.gamebox;

public class DebugConfig {

    /**
     * 是否打印调试日志
     */
    public static boolean debug = false;

}
