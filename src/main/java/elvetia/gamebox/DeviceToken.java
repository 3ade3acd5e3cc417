/*
 * Holds a token string, a game id and a creation time in milliseconds, and converts them to and
 * from a JSON object with keys token, gid and timeStamp. isValid accepts a token only when gid is
 * nonzero, the token is non-empty and the stamp is at most two minutes old. A token restored by
 * fromJson keeps its saved stamp, not the time it was loaded.
 */
package elvetia.gamebox;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceToken {

    private String token;
    private long timeStamp;
    private int gid;
    public DeviceToken(){
        timeStamp = System.currentTimeMillis();
    }

    public static String toJson(DeviceToken deviceToken) {
        if (deviceToken == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("token", deviceToken.token);
            json.put("gid", deviceToken.gid);
            json.put("timeStamp", deviceToken.timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static DeviceToken fromJson(String deviceTokenJson) {
        if (TextUtils.isEmpty(deviceTokenJson)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(deviceTokenJson);
            DeviceToken deviceToken = new DeviceToken();
            // Overwrites the constructor's stamp; a missing key reads as 0, so isValid then
            // rejects the token as too old, and a missing token reads as an empty string.
            deviceToken.timeStamp = json.optLong("timeStamp");
            deviceToken.gid = json.optInt("gid");
            deviceToken.token = json.optString("token");
            return deviceToken;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public boolean isValid(){
        if(gid == 0){
            return  false;
        }
        if(TextUtils.isEmpty(token)){
            return false;
        }
        long curTime = System.currentTimeMillis();
        // 2 * 60 * 1000 is 120000 ms: a stamp exactly 120000 ms old still passes, one 120001 ms
        // old fails.
        if(curTime - timeStamp > 2 * 60 * 1000){
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("DeviceToken{");
        sb.append("token='").append(token).append('\'');
        sb.append(", timeStamp=").append(timeStamp);
        sb.append(", gid=").append(gid);
        sb.append('}');
        return sb.toString();
    }
}
