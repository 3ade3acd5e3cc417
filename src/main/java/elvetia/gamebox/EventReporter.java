/*
 * Every report is a JSONObject that starts with category and pkgName, gets the extra fields of its
 * kind, and is handed to RealTimeReporter under the given key.
 */
package elvetia.gamebox;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Game events, each sent under its key with its values through RealTimeReporter.
 */
public class EventReporter {

    public static void reportEvent(Context context, String category, String key, String pkgName) {
        report(context, key, values(category, pkgName));
    }

    public static void reportDuration(Context context, String key, String pkgName, long durationMillis) {
        // Duration reports carry no category.
        JSONObject value = values(null, pkgName);
        put(value, "duration", durationMillis);
        report(context, key, value);
    }

    public static void reportError(Context context, String category, String key, String pkgName,
                                   String deviceToken, ErrorInfo errorInfo) {
        JSONObject value = values(category, pkgName);
        put(value, "deviceToken", deviceToken);
        put(value, "code", errorInfo.getCode());
        put(value, "msg", errorInfo.getMessage());
        report(context, key, value);
    }

    /**
     * Sends at most maxLength items, the newest ones.
     */
    public static void reportList(Context context, String key, String pkgName, List<?> list, int maxLength) {
        JSONArray items = new JSONArray();
        // Example: 10 items with maxLength 3 give subList(7, 10), so items 7 to 9 are sent; with
        // fewer items than maxLength the start clamps at 0 and all are sent, and maxLength 0 sends
        // an empty list.
        for (Object item : list.subList(Math.max(0, list.size() - maxLength), list.size())) {
            items.put(item);
        }
        JSONObject value = values(null, pkgName);
        put(value, "list", items);
        report(context, key, value);
    }

    private static JSONObject values(String category, String pkgName) {
        JSONObject value = new JSONObject();
        put(value, "category", category);
        put(value, "pkgName", pkgName);
        return value;
    }

    private static void put(JSONObject value, String name, Object item) {
        // putOpt skips a null value, so a null category, pkgName or deviceToken is simply left
        // out; a JSONException, such as for a NaN number, is dropped.
        try {
            value.putOpt(name, item);
        } catch (JSONException ignored) {
        }
    }

    private static void report(Context context, String key, JSONObject value) {
        RealTimeReporter.getInstance(context).report(key, value);
    }
}
