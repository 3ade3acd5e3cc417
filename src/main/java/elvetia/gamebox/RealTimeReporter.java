/*
 * Sends key/value reports to a server on a dedicated background thread. report wraps the pair into
 * a JSON string and posts it as message 1 to a handler on the HandlerThread. The handler encodes
 * it with ReportEncoder and posts the bytes to ApiConfig.reportUrl. A report counts as delivered
 * only when the response's responseHeader.status is 200. The single instance is created lazily
 * with double-checked locking, and its worker thread starts once in the constructor.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeReporter {

    /**
     * volatile makes double-checked locking publish a fully constructed instance to other threads.
     */
    private static volatile RealTimeReporter instance;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Context appContext;

    private RealTimeReporter(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // Activity.
        this.appContext = context.getApplicationContext();
        init();
    }

    public static RealTimeReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (RealTimeReporter.class) {
                if (instance == null) {
                    // The context matters only on the first call; contexts passed later are
                    // ignored.
                    instance = new RealTimeReporter(context);
                }
            }
        }
        return instance;
    }

    private void init() {
        workerThread = new HandlerThread("real-time");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleWorkerMessage(msg);
            }
        };
    }

    private void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            // Only message 1 is handled; any other what value is dropped.
            case 1:
                reportToServer((String) msg.obj, ApiConfig.reportUrl);
                break;
            default:
                break;
        }
    }

    private boolean reportToServer(String json, String url) {
        if (DebugConfig.debug) {
            Logger.info("RealTimeReporter", "reportToServer post = " + json);
        }

        // Stays -1 when the response is null, the header is missing or any exception is thrown, so
        // each of these counts as a failure.
        int responseStatus = -1;
        try {
            byte[] content = ReportEncoder.encodeReport(json).getBytes();
            String response = HttpUtils.requestWithBytes(appContext, url, content);
            if (DebugConfig.debug) {
                Logger.info("RealTimeReporter", "reportToServer response = " + response);
            }
            if (response != null) {
                JSONObject jResponse = new JSONObject(response);
                JSONObject header = jResponse.optJSONObject("responseHeader");
                if (header != null) {
                    responseStatus = header.optInt("status", -1);
                }
            }
        } catch (Exception e) {
        }

        // Success means a status of exactly 200; the result is returned, but the handler does not
        // use it and there is no retry.
        boolean success = responseStatus == 200;
        if (!success) {
            Logger.error("RealTimeReporter",
                "reportToServer post = %s, error!! " + json);
        }
        return success;
    }

    /**
     * Does not block the caller; a JSONException drops the report without sending anything.
     */
    public void report(String key, JSONObject value) {
        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("key", key);
            msgObj.put("value", value);

            Message message = workerHandler.obtainMessage();
            message.what = 1;
            // The JSON is turned into a string on the caller's thread, so later changes to value
            // do not affect the queued report.
            message.obj = msgObj.toString();
            workerHandler.sendMessage(message);
        } catch (JSONException e) {
        }
    }
}
