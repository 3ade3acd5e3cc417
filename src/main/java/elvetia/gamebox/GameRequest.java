/*
 * Fetches game catalogue entries from the /apps endpoint of ApiConfig.apiUrl, by package name, by
 * numeric id, or as a page given by start and limit. Each query adds the URL-encoded device id as
 * cuid, reads the "apps" array inside the "response" object and turns each element into a GameData
 * through parseGameInfo. Failures are logged only when debugging is on and reported as null, so
 * callers must tell a null result, meaning an error, from an empty list, meaning no matches.
 */
package elvetia.gamebox;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRequest {

    /**
     * status=0 is always sent with the package filter. An empty "apps" array gives an empty list,
     * while a reply without "response" or "apps" throws inside the try and gives null.
     */
    public static List<GameData> queryGameInfosByPkg(Context context, String pkgName) {
        List<GameData> infoList = new ArrayList<>();
        try {
            String res = HttpUtils.requestWithParams(context, ApiConfig.apiUrl + "/apps",
                    "pkgname=" + pkgName + "&status=0" + "&cuid=" + URLEncoder.encode(DeviceIdentity.getDeviceId(context)));
            if (DebugConfig.debug) Logger.info("GameRequest", "queryGameInfo = " + res);
            JSONArray jsonArray = new JSONObject(res).optJSONObject("response").getJSONArray("apps");
            if (jsonArray != null && jsonArray.length() > 0) {
                for(int i = 0; i < jsonArray.length(); i++){
                    // optJSONObject gives null for an element that is not an object; parseGameInfo
                    // then throws NullPointerException, which it does not catch, so the outer
                    // catch turns the whole call into null. The same holds for the paged query
                    // below.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    infoList.add(parseGameInfo(jsonObject));
                }
            }
            return infoList;
        } catch (Exception e) {
            if (DebugConfig.debug) Logger.errorWithException("GameRequest", "queryGameInfo = ", e);
        }
        return null;
    }

    /**
     * Only the first element of "apps" is parsed, even if more come back; null means either no
     * match or a failed request.
     */
    public static GameData queryGameInfoById(Context context, int appid) {
        try {
            String res = HttpUtils.requestWithParams(context, ApiConfig.apiUrl + "/apps",
                    "appid=" + appid + "&cuid=" + URLEncoder.encode(DeviceIdentity.getDeviceId(context)));
            if (DebugConfig.debug) Logger.info("GameRequest", "queryGameInfo = " + res);
            JSONArray jsonArray = new JSONObject(res).optJSONObject("response").getJSONArray("apps");
            if (jsonArray != null && jsonArray.length() > 0) {
                return parseGameInfo(jsonArray.getJSONObject(0));
            }
        } catch (Exception e) {
            if (DebugConfig.debug) Logger.errorWithException("GameRequest", "queryGameInfo = ", e);
        }
        return null;
    }

    /**
     * start and count are passed unchanged as the start and limit query parameters, e.g. 20 and 10
     * give "start=20&limit=10".
     */
    public static List<GameData> queryGameInfos(Context context, int start, int count) {
        List<GameData> infoList = new ArrayList<>();
        try {
            String res = HttpUtils.requestWithParams(context, ApiConfig.apiUrl + "/apps",
                    "start=" + start + "&limit=" + count + "&cuid=" + URLEncoder.encode(DeviceIdentity.getDeviceId(context)));
            if (DebugConfig.debug) Logger.info("GameRequest", "queryGameInfos = " + res);
            JSONArray jsonArray = new JSONObject(res).optJSONObject("response").getJSONArray("apps");
            if (jsonArray != null && jsonArray.length() > 0) {
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    infoList.add(parseGameInfo(jsonObject));
                }
            }
            return infoList;
        } catch (Exception e) {
            if (DebugConfig.debug) Logger.errorWithException("GameRequest", "queryGameInfos = ", e);
        }
        return null;
    }


    /**
     * Scalar fields use opt getters, so missing keys become 0 or an empty string; demoPkgName is
     * stored through setReserved. The snapshot list is set only when "appCarousel" has at least
     * one entry, otherwise it stays unset.
     */
    private static GameData parseGameInfo(JSONObject response) {
        GameData game = new GameData();
        try {
            game.setGid(response.optInt("id"));
            game.setPkgName(response.optString("pkgName"));
            game.setName(response.optString("name"));
            game.setSize(response.optInt("size"));
            game.setIconUrl(response.optString("logo"));
            game.setBannerUrl(response.optString("banner"));
            game.setDesc(response.optString("intro"));
            game.setDownloadUrl(response.optString("downloadUrl"));
            game.setPlayCount(response.optInt("launchCount"));
            game.setTotalTime(response.optInt("totalTime"));
            game.setUsedTime(response.optInt("usedTime"));
            game.setReserved(response.optString("demoPkgName"));

            JSONArray imgArray = response.optJSONArray("appCarousel");
            if (imgArray != null && imgArray.length() > 0) {
                List<String> urls = new ArrayList<>();
                for (int idx = 0; idx < imgArray.length(); idx++) {
                    // A JSONException here skips setSnapshotUrls, and the game is still returned
                    // below with every scalar field already set.
                    urls.add(imgArray.getString(idx));
                }
                game.setSnapshotUrls(urls);
            }
            return game;
        } catch (JSONException e) {

        }
        return game;
    }

}
