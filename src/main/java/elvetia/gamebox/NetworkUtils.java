/*
 * Static helpers that ask ConnectivityManager about the active network and classify it, either as
 * a NET_TYPE code or as a label such as "WIFI" or "3G". A host resolver skips the DNS lookup when
 * given a dotted IPv4 literal. No method keeps state; each fetches the active NetworkInfo afresh.
 * A null context, missing service or no active network yields a fallback value instead of an
 * exception.
 */
package elvetia.gamebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {
    /**
     * Looks only at the active network's type. Mobile and Wi-Fi get their own codes, and any other
     * type, Ethernet for one, gets NET_TYPE_OTHER. A missing context, service or network info
     * gives NET_TYPE_UNKNOWN. Whether the network is actually connected is not checked.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return NET_TYPE_UNKNOWN;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NET_TYPE_UNKNOWN;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return NET_TYPE_UNKNOWN;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NET_TYPE_MOBILE;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NET_TYPE_WIFI;
            } else {
                return NET_TYPE_OTHER;
            }
        }
    }

    public static boolean isConnecting(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        // True only in the in-between state of connecting but not yet connected; a fully connected
        // network returns false, as does no network at all.
        if ((info.isConnectedOrConnecting())) {
            if (info.isConnected()) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static String getNetworkTypeName(Context context){
        String netType = "Unknown";
        if (context == null) {
            return netType;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return netType;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Unlike getNetworkType, a network that exists but is not connected counts as "No network"
        // here, while a null context or service gives "Unknown".
        if (info == null || !info.isConnected()) {
            return "No network";
        }

        int nType = info.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "WIFI";
        } else if (nType == ConnectivityManager.TYPE_ETHERNET) {
            netType = "Ethernet";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes are bucketed by generation; for example NETWORK_TYPE_HSPAP gives
            // "3G" and NETWORK_TYPE_LTE gives "4G".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = "2G";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    netType = "3G";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "4G";
                    break;

                default:
                    // Subtypes outside the listed constants fall back to the subtype name,
                    // compared ignoring case, so a name of "wcdma" still yields "3G"; anything
                    // else, including any newer generation, is "Unknown".
                    if (info.getSubtypeName().equalsIgnoreCase("TD-SCDMA")
                            || info.getSubtypeName().equalsIgnoreCase("WCDMA")
                            || info.getSubtypeName().equalsIgnoreCase("CDMA2000")) {
                        netType = "3G";
                    } else {
                        netType = "Unknown";
                    }
                    break;
            }
        }
        return netType;
    }

    /**
     * Returns the input unchanged when it already passes isIpAddress. Otherwise it does a DNS
     * lookup, which can block, and returns the resolved address text, or "Failed" when the host
     * cannot be resolved.
     */
    public static String resolveHost(String host){
        String ip = "Failed";
        if (isIpAddress(host)) {
            ip = host;
        } else {
            try {
                InetAddress inetAddress = InetAddress.getByName(host);
                ip = inetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return ip;
    }

    public static boolean isIpAddress(String value) {
        int length = value.length();
        if (length < 7 || length > 15 || "".equals(value)) {
            return false;
        }
        /**
         * 判断IP格式和范围
         */
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

        Pattern pat = Pattern.compile(rexp);

        Matcher mat = pat.matcher(value);

        return mat.matches();
    }

    /**
     * Return codes of getNetworkType; callers compare against these names.
     */
    public static final int NET_TYPE_UNKNOWN = 177;
    public static final int NET_TYPE_WIFI = 178;
    public static final int NET_TYPE_MOBILE = 179;
    public static final int NET_TYPE_OTHER = 180;
}
