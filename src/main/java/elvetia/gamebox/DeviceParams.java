/*
 * Builds the query string of device facts that goes into a signed URL, from Build values and, when
 * a Context is given, from the app's package and network state.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * The device part of a signed URL. Without a Context only the system fields are sent.
 */
public class DeviceParams {

    public static String getParams(Context context) {
        HashMap<String, String> data = new HashMap<>();
        data.put("os", String.valueOf(Build.VERSION.SDK_INT));
        // Text values go through putIfNotEmpty and are left out when empty; the numbers os, vc and
        // net are always sent.
        UrlParamBuilder.putIfNotEmpty("model", Build.MODEL, data);
        if (context != null) {
            UrlParamBuilder.putIfNotEmpty("pkg", context.getPackageName(), data);
            data.put("vc", String.valueOf(PackageUtils.getVersionCode(context)));
            UrlParamBuilder.putIfNotEmpty("vn", PackageUtils.getVersionName(context), data);
            data.put("net", String.valueOf(NetworkUtils.getNetworkType(context)));
        }
        return UrlParamBuilder.buildQuery(data, "UTF-8");
    }
}
