/*
 * Packs a package name, an action and optional string extras as JSON, then passes the text through
 * PayloadCodec with a fixed number and hex string. parseResponse reverses the same steps into a
 * flat string map. Both methods must use the same two values, or responses will not decode. JSON
 * errors give an empty string or an empty or partial map rather than an exception.
 */
package elvetia.gamebox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCodec {

    public static String buildRequest(String pkg, BoxAction act, Map<String, String> extra) {
        try {
            JSONObject inner = new JSONObject();
            inner.put("pkg", pkg);
            // Stores the enum constant's name, so the receiving side must read it back by name.
            inner.put("action", act.name());
            // A null map leaves out the "extraData" key entirely, rather than storing an empty
            // object.
            if (extra != null) inner.put("extraData", new JSONObject(extra));
            return PayloadCodec.encode(inner.toString(), 65537,
                    "D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
        } catch (JSONException e) {
            return "";
        }
    }

    public static Map<String, String> parseResponse(String resp) {
        Map<String, String> result = new HashMap<>();
        try {
            String decoded = PayloadCodec.decode(resp, 65537,
                    "D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
            JSONObject json = new JSONObject(decoded);
            // optString gives an empty string for a missing key, so once the JSON parses, the map
            // always holds "pkg" and "action".
            String action = json.optString("action");
            String pkg = json.optString("pkg");
            result.put("pkg", pkg);
            result.put("action", action);
            JSONObject extra = json.optJSONObject("extraData");

            // requests built without extra data carry no "extraData" object
            if (extra != null) {
                for (Iterator<String> it = extra.keys(); it.hasNext();) {
                    String key = it.next();
                    // Extras go into the same map as pkg and action, so an extra named "pkg" or
                    // "action" overwrites the top-level value.
                    result.put(key, extra.optString(key));
                }
            }
        } catch (JSONException e) {}
        return result;
    }

    public static String serviceComponent(String pkg) {
        // Joins the given package with a fixed service class name in "package/class" component
        // form.
        return pkg + "/com.baidu.operationsdk.BDGameService";
    }
}
