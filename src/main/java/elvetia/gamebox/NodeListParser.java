/*
 * Rebuilds a server response that holds controlList, padList and videoList into a new object with
 * resultCode 0, copying only selected fields. Each control host is resolved through
 * NetworkUtils.resolveHost. The addresses are appended to the shared PlaySdkManager.ipList, and
 * the latest ip and port are kept in fields that getIp and getPort read after buildResult. If none
 * of the control hosts resolves, a ResolveException ends the whole build. A single instance is
 * reached through getInstance.
 */
package elvetia.gamebox;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeListParser {
    /**
     * Set on every info entry, failed ones included, so after parsing it holds the result for the
     * last entry processed.
     */
    private String ip;
    private int port;
    private static NodeListParser instance;

    /**
     * Created on the first call and reused after that.
     */
    public static NodeListParser getInstance() {
        if (instance == null) {
            instance = new NodeListParser();
        }
        return instance;
    }

    /**
     * Keeps only the first controlList entry: its controlCode and the infos whose host resolved.
     * Errors leave through rethrow, so JSONException and ResolveException escape although none is
     * declared here.
     */
    private JSONArray parseControlList(JSONObject response) {
        try {
            JSONArray controls = new JSONArray();
            JSONArray controlList = response.getJSONArray("controlList");
            // The list is created if absent and never cleared here, so addresses pile up across
            // calls.
            if (PlaySdkManager.ipList == null) {
                PlaySdkManager.ipList = new ArrayList<>();
            }

            // only the first control entry is used
            for(int i = 0; i < 1; ++i) {
                JSONObject control = controlList.getJSONObject(i);
                JSONObject controlResult = new JSONObject();
                controlResult.put("controlCode", control.getString("controlCode"));
                JSONArray infoList = control.getJSONArray("controlInfoList");
                JSONArray resolvedInfos = new JSONArray();
                int infoCount = infoList.length();

                for(int j = 0; j < infoCount; ++j) {
                    JSONObject info = infoList.getJSONObject(j);
                    JSONObject resolvedInfo = new JSONObject();
                    this.ip = NetworkUtils.resolveHost(info.getString("controlIp"));
                    // An entry is skipped only when resolveHost returns exactly "Failed". The log
                    // message keeps the original host name.
                    if (TextUtils.isEmpty(this.ip) || !this.ip.equals("Failed")) {
                        if (PlaySdkManager.ipList != null) {
                            // Locks the shared list itself while appending to it.
                            synchronized(PlaySdkManager.ipList) {
                                PlaySdkManager.ipList.add(this.ip);
                            }
                        }

                        // The port of the last resolved entry is kept: if two entries resolve with
                        // ports 8000 and 8001, it ends as 8001.
                        this.port = info.getInt("controlPort");
                        resolvedInfo.put("controlIp", this.ip);
                        resolvedInfo.put("controlPort", info.getInt("controlPort"));
                        resolvedInfos.put(resolvedInfo);
                    } else {
                        Logger.log("域名解析失败:" + info.getString("controlIp"));
                    }
                }

                // Thrown only when every host failed. Addresses added to ipList before this point
                // remain there.
                if (resolvedInfos.length() == 0) {
                    throw new ResolveException("控制节点所有域名解析失败");
                }

                controlResult.put("controlInfoList", resolvedInfos);
                controls.put(controlResult);
            }

            return controls;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Copies five string fields per pad. A missing field throws JSONException; there are no
     * defaults.
     */
    private JSONArray parsePadList(JSONObject response) throws JSONException {
        JSONArray pads = new JSONArray();
        JSONArray padList = response.getJSONArray("padList");
        int padCount = padList.length();

        for(int i = 0; i < padCount; ++i) {
            JSONObject pad = padList.getJSONObject(i);
            JSONObject padResult = new JSONObject();
            padResult.put("controlCode", pad.getString("controlCode"));
            padResult.put("padCode", pad.getString("padCode"));
            padResult.put("padStatus", pad.getString("padStatus"));
            padResult.put("padType", pad.getString("padType"));
            padResult.put("videoCode", pad.getString("videoCode"));
            pads.put(padResult);
        }

        return pads;
    }

    /**
     * Copies each video's code and the four fields of every element of its videoInfoList, keeping
     * their order.
     */
    private JSONArray parseVideoList(JSONObject response) throws JSONException {
        JSONArray videos = new JSONArray();
        JSONArray videoList = response.getJSONArray("videoList");
        int videoCount = videoList.length();

        for(int i = 0; i < videoCount; ++i) {
            JSONObject video = videoList.getJSONObject(i);
            JSONObject videoResult = new JSONObject();
            videoResult.put("videoCode", video.getString("videoCode"));
            JSONArray infoList = video.getJSONArray("videoInfoList");
            JSONArray infos = new JSONArray();
            int infoCount = infoList.length();

            for(int j = 0; j < infoCount; ++j) {
                JSONObject info = infoList.getJSONObject(j);
                JSONObject infoResult = new JSONObject();
                infoResult.put("videoContext", info.getString("videoContext"));
                infoResult.put("videoDomain", info.getString("videoDomain"));
                infoResult.put("videoPort", info.getInt("videoPort"));
                infoResult.put("videoProtocol", info.getString("videoProtocol"));
                infos.put(infoResult);
            }

            videoResult.put("videoInfoList", infos);
            videos.put(videoResult);
        }

        return videos;
    }

    /**
     * Checked exception for a control entry whose hosts all failed to resolve.
     */
    public static final class ResolveException extends Exception{
        ResolveException(String message) {
            super(message);
        }
    }

    /**
     * The control list is parsed first, so host resolution and the ip, port and ipList updates
     * happen before pads and videos are read. A failure in any section returns nothing. resultCode
     * is always 0.
     */
    public JSONObject buildResult(JSONObject response) throws JSONException, ResolveException {
        JSONObject result = new JSONObject();
        result.put("resultCode", 0);
        JSONObject resultInfo = new JSONObject();
        resultInfo.put("controlList", this.parseControlList(response));
        resultInfo.put("padList", this.parsePadList(response));
        resultInfo.put("videoList", this.parseVideoList(response));
        result.put("resultInfo", resultInfo);
        return result;
    }

    /**
     * Returns null until a control list has been parsed.
     */
    public String getIp() {
        return this.ip;
    }

    /**
     * Returns 0 until an entry has resolved.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Reads straight from the raw response; an empty padList throws JSONException.
     */
    public String getPadCode(JSONObject response) throws JSONException {
        return response.getJSONArray("padList").getJSONObject(0).getString("padCode");
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast lets checked exceptions pass through undeclared, as in parseControlList.
        throw (T) thrown;
    }
}
