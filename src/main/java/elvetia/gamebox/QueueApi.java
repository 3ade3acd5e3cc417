/*
 * Client calls for a server-side play queue: query it, enter it, send a jump request carrying
 * jumpCount, and exit. Each method builds a JSON body with the DeviceIdentity id under "cuid" plus
 * the appId and runs its text through ReportEncoder.encodeReport. It posts the result with
 * HttpUtils to a path under ApiConfig.apiUrl and reads the "response" object from the reply. Every
 * failure is caught and turned into null, or -1 for exitQueue: an empty reply, unparsable JSON or
 * a missing "response" key. Bodies and replies are logged only when DebugConfig.debug is set.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class QueueApi {
    // 查询排队详情
    public static JSONObject queryQueueInfo(final Context context,
                                            final int appId) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid",
                    DeviceIdentity.getDeviceId(context));
            postBody.put("appId", appId);

            if (DebugConfig.debug) {
                Logger.debug("QueueRequest", "queryQueueInfo postBody: " + postBody
                        .toString());
            }
            // The encoded body, not the raw JSON logged above, is what gets sent; the reply is
            // then parsed as plain JSON text.
            String response = HttpUtils.requestWithStringBody(context,ApiConfig.apiUrl +
                            "/play/queue/info",
                    ReportEncoder.encodeReport(postBody.toString()));
            if (DebugConfig.debug) {
                Logger.info("QueueRequest", "queryQueueInfo() response = "
                        + response);
            }
            // An empty or null reply returns null before parsing, the same value a thrown
            // exception produces below.
            if (TextUtils.isEmpty(response)) {
                return null;
            } else {
                JSONObject json = new JSONObject(response);
                // getJSONObject throws when "response" is missing or is not an object, which lands
                // in the catch and also yields null.
                return json.getJSONObject("response");
            }
        } catch (Exception e) {
            // Nothing is rethrown; the stack trace only goes to standard error, so the caller sees
            // just the null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same request as queryQueueInfo plus jumpCount and memberLevel. Returns the "response"
     * object, or null on an empty body or any exception.
     */
    public static JSONObject accelerateQueue(final Context context,
                                             final int appId, int jumpCount, int memberLevel) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid",
                    DeviceIdentity.getDeviceId(context));
            postBody.put("appId", appId);
            postBody.put("jumpCount", jumpCount);
            postBody.put("memberLevel", memberLevel);

            if (DebugConfig.debug) {
                Logger.debug("QueueRequest", "accelerateQueue postBody: " + postBody
                        .toString());
            }
            String response = HttpUtils.requestWithStringBody(context, ApiConfig.apiUrl +
                            "/play/queue/jump",
                    ReportEncoder.encodeReport(postBody.toString()));
            if (DebugConfig.debug) {
                Logger.info("QueueRequest", "accelerateQueue response = "
                        + response);
            }
            if (TextUtils.isEmpty(response)) {
                return null;
            } else {
                JSONObject json = new JSONObject(response);
                return json.getJSONObject("response");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Posts to the exit path and returns the integer "status" inside "response". -1 covers an
     * empty reply, any exception, a missing "response" object, and a status that is absent or not
     * convertible to an int. Callers therefore cannot tell these cases from a server status of -1.
     */
    public static int exitQueue(final Context context,
                                final int appId) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid",
                    DeviceIdentity.getDeviceId(context));
            postBody.put("appId", appId);

            if (DebugConfig.debug) {
                Logger.debug("QueueRequest", "exitQueue postBody: " + postBody
                        .toString());
            }
            String response = HttpUtils.requestWithStringBody(context, ApiConfig.apiUrl +
                            "/play/queue/exit",
                    ReportEncoder.encodeReport(postBody.toString()));
            if (DebugConfig.debug) {
                Logger.info("QueueRequest", "exitQueue response = "
                        + response);
            }
            if (TextUtils.isEmpty(response)) {
                return -1;
            } else {
                JSONObject json = new JSONObject(response);
                return  json.getJSONObject("response").optInt("status", -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Posts to the entry path with the caller's member level added to the body; returns the
     * "response" object, or null on an empty reply or any exception.
     */
    public static JSONObject enterQueue(final Context context,
                                        final int appId, int memberLevel) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid",
                    DeviceIdentity.getDeviceId(context));
            postBody.put("appId", appId);
            postBody.put("memberLevel", memberLevel);

            if (DebugConfig.debug) {
                Logger.debug("QueueRequest", "exitQueue postBody: " + postBody
                        .toString());
            }
            String response = HttpUtils.requestWithStringBody(context, ApiConfig.apiUrl +
                            "/play/queue/in",
                    ReportEncoder.encodeReport(postBody.toString()));
            if (DebugConfig.debug) {
                Logger.info("QueueRequest", "exitQueue response = "
                        + response);
            }
            if (TextUtils.isEmpty(response)) {
                return null;
            } else {
                JSONObject json = new JSONObject(response);
                return json.getJSONObject("response");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
