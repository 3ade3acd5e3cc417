/*
 * Talks to the cloud-device API: acquireDevice asks the server for a device, mockDeviceInfo sends
 * device properties, and operateDevice posts an action to a path under /device. Each call builds a
 * JSON body, encodes it with ReportEncoder and posts it to ApiConfig.apiUrl, identifying this
 * phone by the id from DeviceIdentity. No exception leaves these public methods: failures are
 * logged when DebugConfig.debug is set and come back as null or false. parseDevice and
 * parseRankInfo turn the server's response object into a DeviceInfo and, for queued requests, a
 * RankInfo.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DeviceRequest {

    /**
     * Returns null on any failure, including a reply without a "response" object, since calling
     * toString on the resulting null throws and lands in the catch. playQueue is sent in the
     * request and also decides whether rank info is parsed from the reply.
     */
    public static DeviceInfo acquireDevice(Context context, String appId, boolean playQueue,
            DeviceInfo.DeviceType deviceType) {
        try {
            JSONObject content = new JSONObject();
            content.put("cuid", DeviceIdentity.getDeviceId(context));
            content.put("type", deviceType.getValue());
            content.put("appId", appId);
            content.put("playQueue", playQueue);
            if (DebugConfig.debug) Logger.info("DeviceRequest", "acquireDevice post = " + content.toString());
            String res = HttpUtils.requestWithStringBody(context, ApiConfig.apiUrl + "/device/apply",
                    ReportEncoder.encodeReport(content.toString()));
            if (DebugConfig.debug) Logger.info("DeviceRequest", "acquireDevice response = " + res);
            JSONObject jsonObject = new JSONObject(res).optJSONObject("response");
            if (TextUtils.isEmpty(jsonObject.toString())) {
                return null;
            }
            return parseDevice(jsonObject, playQueue);
        } catch (Exception e) {
            if (DebugConfig.debug) Logger.errorWithException("DeviceRequest", "acquireDevice : ", e);
        }
        return null;
    }

    /**
     * Each entry of props becomes a top-level key beside padCode, so a prop named "padCode"
     * replaces the given one; a null or empty map sends padCode alone. The reply is only logged
     * and errors are swallowed, so the caller learns nothing of the outcome.
     */
    public static void mockDeviceInfo(Context context, String padCode, Map<String,String> props) {
        try {
            JSONObject content = new JSONObject();
            content.put("padCode", padCode);
            if(null != props && props.size() > 0){
                Iterator<String> iterator = props.keySet().iterator();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    content.put(key, props.get(key));
                }
            }
            if (DebugConfig.debug) Logger.info("DeviceRequest", "mockDeviceInfo post = " + content.toString());
            String res = HttpUtils.requestWithStringBody(context, ApiConfig.apiUrl + "/device/baseinfo",
                    ReportEncoder.encodeReport(content.toString()));
            if (DebugConfig.debug) Logger.info("DeviceRequest", "mockDeviceInfo response = " + res);
        }catch(Exception e){
            if (DebugConfig.debug) Logger.errorWithException("DeviceRequest", "mockDeviceInfo : ", e);
        }
    }

    /**
     * path is appended straight after "/device", so it needs its own leading slash, e.g. a path of
     * "/x" gives apiUrl + "/device/x". Returns true whenever the call completes and the reply
     * parses as JSON; the contents of "response" are not examined. A null deviceInfo throws inside
     * the try and yields false.
     */
    public static boolean operateDevice(Context context, String path, DeviceInfo deviceInfo, String appId) {
        try {
            HttpUtils.RequestOptions requestOptions = new HttpUtils.RequestOptions();
            // 240000 ms is four minutes, for both the connect and the read timeout.
            requestOptions.connectTimeoutMillis = 240000;
            requestOptions.readTimeoutMillis = 240000;
            JSONObject body = new JSONObject();
            body.put("cuid", DeviceIdentity.getDeviceId(context));
            body.put("padCode", deviceInfo.getPadCode());
            body.put("deviceToken", deviceInfo.getDeviceToken());
            body.put("appId", appId);

            // Uses sendRequest with explicit options so the long timeouts apply; the encoded body
            // is turned into bytes with the platform default charset.
            String res = HttpUtils.sendRequest(context, ApiConfig.apiUrl + "/device" + path,
                    ReportEncoder.encodeReport(body.toString()).getBytes(), requestOptions);
            if (DebugConfig.debug) Logger.info("DeviceRequest", "operateDevice = " + res);
            // fails with an exception if the response is not valid JSON
            new JSONObject(res).optJSONObject("response");
            return true;
        } catch (Exception e) {
            if (DebugConfig.debug) Logger.errorWithException("DeviceRequest", "operateDevice : ", e);
        }
        return false;
    }

    /**
     * Missing scalar fields fall back to the optInt and optString defaults, 0 and the empty
     * string. The whole response text is kept as the device list. Rank info is attached only for
     * queued requests, and can be null even then.
     */
    private static DeviceInfo parseDevice(JSONObject response, boolean queue) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setPadCode(response.optString("padCode"));
        deviceInfo.setStatus(response.optInt("status"));
        deviceInfo.setUsedTime(response.optInt("usedTime"));
        deviceInfo.setTotalTime(response.optInt("totalTime"));
        deviceInfo.setDeviceToken(response.optString("deviceToken"));
        deviceInfo.setDeviceList(response.toString());
        if (queue) {
            RankInfo rankInfo = parseRankInfo(response);
            deviceInfo.setRankInfo(rankInfo);
        }
        // A missing "app" or "demoAdapt" object throws NullPointerException below; it is caught so
        // the device is still returned, with the video settings left unset.
        try {
            JSONObject app = response.optJSONObject("app");
            JSONObject videoConfig = app.optJSONObject("demoAdapt");
            deviceInfo.setGop(videoConfig.optInt("GOP"));
            deviceInfo.setBitRate(videoConfig.optInt("bitRate"));
            deviceInfo.setCompressionType(videoConfig.optInt("compressionType"));
            deviceInfo.setMaxDescentFrame(videoConfig.optInt("maxDescentFrame"));
            deviceInfo.setMinDescentFrame(videoConfig.optInt("minDescentFrame"));
            deviceInfo.setMaxFrameRate(videoConfig.optInt("maxFrameRate"));
            deviceInfo.setMinFrameRate(videoConfig.optInt("minFrameRate"));
            deviceInfo.setPicQuality(videoConfig.optInt("picQuality"));
            deviceInfo.setResolution(videoConfig.optInt("resolution"));
            deviceInfo.setSound(videoConfig.optInt("sound"));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Returns null unless the server gives a positive queueRanking: a missing key defaults to -1
     * and gives null, 0 also gives null, while 3 returns the filled RankInfo. playQueueCount
     * likewise defaults to -1, queueWaitTime to 0.
     */
    private static RankInfo parseRankInfo(JSONObject response) {
        RankInfo rankInfo = new RankInfo();
        rankInfo.queueRanking = response.optInt("queueRanking", -1);
        rankInfo.playQueueCount = response.optInt("playQueueCount", -1);
        rankInfo.queueWaitTime = response.optInt("queueWaitTime");
        rankInfo.supportPlayQueue = response.optBoolean("supportPlayQueue");
        if (rankInfo.queueRanking > 0) {
            return rankInfo;
        }
        return null;
    }
}
