/*
 * Holds the process-wide endpoints and auth values and pushes them into HttpUtils, whose
 * RequestOptions copy those values when created, so set them before building requests.
 */
package elvetia.gamebox;

import android.text.TextUtils;

public class ApiConfig {
    /**
     * The base URL comes from the gamebox.baseUrl system property, with a built-in fallback.
     * apiUrl and reportUrl are derived once when the class loads, so changing the property later
     * has no effect.
     */
    private static final String baseUrl = System.getProperty("gamebox.baseUrl", "https://api.example/");
    public static final String apiUrl = baseUrl + "api/v1";

    public static final String reportUrl = apiUrl + "/report/android";

    public static String appKey;
    public static String signKey;
    public static String dcValue;
    public static String scValue;

    public static void setAuthConfig(String appKey, String signKey, String dcValue) {
        ApiConfig.appKey = appKey;
        ApiConfig.signKey = signKey;
        HttpUtils.setCredentials(appKey, signKey);
        HttpUtils.setDcValue(dcValue);
        ApiConfig.dcValue = dcValue;
    }

    /**
     * An empty value reaches HttpUtils as null, so no sc parameter is sent. This field still keeps
     * the raw value, including an empty string.
     */
    public static void setScValue(String scValue) {
        if (!TextUtils.isEmpty(scValue)) {
            HttpUtils.setScValue(scValue);
        }else {
            HttpUtils.setScValue(null);
        }
        ApiConfig.scValue = scValue;
    }

    /**
     * A null or empty contact does nothing, and any failure while reporting is swallowed.
     */
    public static void reportDevice(String contact) {
        try {
            if (!TextUtils.isEmpty(contact)) {
                ReportManager.setMode(3);
                ReportManager.report(contact);
            }
        } catch (Throwable ex) {
        }
    }
}
