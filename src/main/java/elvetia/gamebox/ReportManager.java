/*
 * Posts a JSON body of the current mode and the caller's data on the background pool; failures are
 * swallowed and logged only when DebugConfig.debug is set, so callers never learn the outcome.
 */
package elvetia.gamebox;

import org.json.JSONObject;

/**
 * Sends a report of the current mode to ApiConfig.reportUrl off the caller's thread. It holds no
 * Context, so the signed URL carries only the system part of the device params.
 */
public class ReportManager {
    private static volatile int mode;

    public static void setMode(int mode) {
        ReportManager.mode = mode;
    }

    public static void report(final String data) {
        // The mode is read on the caller's thread, so a setMode after report() returns does not
        // change this report.
        final int reportMode = mode;
        ThreadPoolManager.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("mode", reportMode);
                    body.put("value", data);
                    // A body such as {"mode":2,"value":"x"} goes through ReportEncoder before it
                    // is sent as bytes; the response is only logged.
                    String res = HttpUtils.requestWithBytes(null, ApiConfig.reportUrl,
                            ReportEncoder.encodeReport(body.toString()).getBytes());
                    if (DebugConfig.debug) Logger.info("ReportManager", "report response = " + res);
                } catch (Exception e) {
                    if (DebugConfig.debug) Logger.errorWithException("ReportManager", "report : ", e);
                }
            }
        });
    }
}
