/*
 * Wraps a report JSON string in an envelope holding the current millisecond timestamp and the
 * report, encrypted with ApiConfig.signKey and that same timestamp and encoded as Base64.
 */
package elvetia.gamebox;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEncoder {

    public static String encodeReport(String reportJson) throws JSONException {

        long createTime = System.currentTimeMillis();
        String encryptedMsg = DesEncryptor.encryptToBase64(
            ApiConfig.signKey, createTime, reportJson);

        JSONObject object = new JSONObject();
        object.put("createTime", createTime);
        object.put("msg", encryptedMsg);
        return object.toString();
    }
}
